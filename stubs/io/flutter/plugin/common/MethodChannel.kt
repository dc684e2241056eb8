// Stand-in for Flutter's platform channels (part of the Flutter engine, a host program): calls and
// replies pass as objects, with no codec, between the Dart side and the handler of a channel name.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers [call] to the channel's handler; a channel with none answers notImplemented. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /** The Dart side's call. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) =
        messenger.send(name, MethodCall(method, arguments), callback)
}
