package ba.localpoint.utils.ar

import android.os.Handler

import ba.localpoint.App

import com.google.ar.core.ArCoreApk

object ARUtil {

    fun isAvailable(): Boolean{

        val availability = ArCoreApk.getInstance().checkAvailability(App.context)
        // The check is still in progress; query again shortly
        if (availability.isTransient) {
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one.
            Handler().postDelayed({
                isAvailable()
            }, 200)
        }
        // The value comes from this first check only.
        return availability.isSupported
    }
}
