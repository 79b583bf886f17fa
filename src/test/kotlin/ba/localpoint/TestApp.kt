package ba.localpoint

import android.provider.Settings
import backend.BackendStandIn
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

/**
 * The app as a phone runs it: a Dalvik VM, a device with an ANDROID_ID, and the backend stand-in
 * answering on this machine before App starts.
 */
class TestApp : App() {
    override fun onCreate() {
        BackendStandIn.start()
        // A phone's VM is Dalvik: Retrofit then hands its answers to the main thread.
        System.setProperty("java.vm.name", "Dalvik")
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        // Android installs the manifest's content providers before the application starts.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        super.onCreate()
    }
}
