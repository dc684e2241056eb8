// Stand-in for Flutter's key event channel (part of the Flutter engine, a host program).
package io.flutter.embedding.engine.systemchannels

class KeyEventChannel {
    fun interface EventResponseHandler {
        fun onFrameworkResponse(isEventHandled: Boolean)
    }
}
