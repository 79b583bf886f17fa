package ba.localpoint.utils.ar

import ba.localpoint.App

import com.google.ar.core.ArCoreApk

object ARUtil {

    fun isAvailable(): Boolean{

        val availability = ArCoreApk.getInstance().checkAvailability(App.context)
        // The check is still in progress; query again shortly, and answer with that result
        if (availability.isTransient) {
            Thread.sleep(200)
            return isAvailable()
        }
        return availability.isSupported
    }
}
