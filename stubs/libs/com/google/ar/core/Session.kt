/*
 * Stand-in for ARCore's Session (com.google.ar.core), which the build does not include. No camera
 * is used: while resumed, the stand-in camera sees every image of the AugmentedImageDatabase the
 * session was last configured with.
 * Offers what the app calls: Session(Context), configure(Config) and getAllTrackables(Class); and
 * resume() and pause() (used by ArSceneView); close(), after which nothing more is seen.
 */
package com.google.ar.core

import android.content.Context

class Session(context: Context) {

    private var seenImages: List<AugmentedImage> = emptyList()
    private var resumed = false

    fun resume() {
        resumed = true
    }

    fun pause() {
        resumed = false
    }

    fun close() {
        resumed = false
        seenImages = emptyList()
    }

    /** Runs with [config] from now on: its images are seen, each lying in front of the camera. */
    fun configure(config: Config) {
        seenImages = config.augmentedImageDatabase.entries.mapIndexed { index, entry ->
            AugmentedImage(
                    index,
                    entry.name,
                    extentX = entry.widthInMeters,
                    extentZ = entry.widthInMeters * entry.aspectRatio,
                    centerPose = Pose(floatArrayOf(0f, 0f, -0.5f), floatArrayOf(0f, 0f, 0f, 1f)))
        }
    }

    /** Everything of type [filterType] the camera has seen; here, the configured images. */
    fun <T> getAllTrackables(filterType: Class<T>): Collection<T> =
            seenImages.filter { resumed && filterType.isInstance(it) }.map { filterType.cast(it) }
}
