// Stand-in for Flutter's view helpers (part of the Flutter engine, a host program).
package io.flutter.util

import android.view.View

object ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    /** Whether [view] is an instance of one of [classes]. */
    @JvmStatic
    fun isInstanceOfAny(classes: Array<Class<*>>, view: View): Boolean = classes.any { it.isInstance(view) }
}
