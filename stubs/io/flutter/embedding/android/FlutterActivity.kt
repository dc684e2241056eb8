// Stand-in for Flutter's embedding (part of the Flutter engine, a host program): an activity that
// starts an engine on creation and lets the app configure it; and the key-event responder.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

class KeyboardManager {
    interface Responder {
        fun interface OnKeyEventHandledCallback {
            fun onKeyEventHandled(canHandleEvent: Boolean)
        }
    }
}

class KeyChannelResponder {
    companion object {
        /** Passes the framework's answer on to [callback]. */
        @JvmStatic
        fun respond(callback: KeyboardManager.Responder.OnKeyEventHandledCallback, handled: Boolean) =
            callback.onKeyEventHandled(handled)
    }
}
