package util

import android.util.Log

/** The event transport's log; tags are "TRuntime." and the name, cut to the 23 characters Android allows. */
object TransportLog {
    @JvmStatic fun tag(name: String) = "TRuntime.$name".take(23)

    @JvmStatic
    fun error(name: String, message: String, error: Throwable) {
        val tag = tag(name)
        if (Log.isLoggable(tag, Log.ERROR)) Log.e(tag, message, error)
    }

    @JvmStatic
    fun debug(name: String, format: String, arg: Any?) {
        val tag = tag(name)
        if (Log.isLoggable(tag, Log.DEBUG)) Log.d(tag, String.format(format, arg))
    }
}
