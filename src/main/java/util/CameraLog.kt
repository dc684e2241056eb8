package util

import android.os.Looper
import android.util.Log

/** The camera pipeline's log. */
object CameraLog {
    private const val TAG = "CXCP"

    @JvmStatic fun debug(tag: String, message: String) { Log.d(tag, message) }

    @JvmStatic fun warn(tag: String, message: String) { Log.w(tag, message) }

    @JvmStatic fun isErrorEnabled() = Log.isLoggable(TAG, Log.ERROR)
}

object ImageChecks {
    /** Images are handled on the main thread: throws IllegalStateException on any other. */
    @JvmStatic
    fun verify() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
    }
}
