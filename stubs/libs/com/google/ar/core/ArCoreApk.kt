/*
 * Stand-in for ARCore's ArCoreApk (com.google.ar.core), which the build does not include: the
 * stand-in device always supports ARCore and has it installed.
 * Offers what the app calls: ArCoreApk.getInstance(), checkAvailability(Context) with the
 * Availability's isTransient and isSupported, and requestInstall(Activity, Boolean) with the
 * InstallStatus values.
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context

class ArCoreApk private constructor() {

    enum class Availability(val isTransient: Boolean, val isSupported: Boolean) {
        SUPPORTED_INSTALLED(isTransient = false, isSupported = true)
    }

    enum class InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    fun checkAvailability(context: Context?): Availability = Availability.SUPPORTED_INSTALLED

    /** ARCore is already installed here, so no install is ever requested. */
    fun requestInstall(activity: Activity?, userRequestedInstall: Boolean): InstallStatus = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}
