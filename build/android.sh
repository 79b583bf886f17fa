#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin
# copied (classes onto the class paths, res/ for aapt), then Debian's aapt makes R.java for the app
# and each library package, and target/resources.ap_ (resources and assets) for Robolectric.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
SKIP=('META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class')

unpack_jar() { unzip -q -o "$1" -d "$2" -x "${SKIP[@]}" 2>/dev/null || [ $? -eq 11 ]; }

mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_jar "$dir/classes.jar" "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack_jar "$jar" "$T/classes"; done
  fi
  # Amplitude's resources (its event explorer, which the app never opens) do not compile with aapt,
  # and the old support library's (for OneSignal's classes) clash with AndroidX's.
  if [ -s "$dir/R.txt" ] && [[ "$dir" != */android-sdk-* && "$dir" != *-28.0.0 ]]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# AARs that only the tests bring (androidx.test's monitor) go onto the test class path.
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  dir="$T/aar/test-$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unpack_jar "$dir/classes.jar" "$T/test-classes"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
