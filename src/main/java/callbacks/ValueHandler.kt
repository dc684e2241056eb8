package callbacks

import io.flutter.plugin.common.MethodChannel

/** Takes a value. */
typealias ValueHandler = (Any?) -> Unit

/** Holds the method-channel [result] that a handler replies to. */
class ResultHandler(@JvmField val result: MethodChannel.Result)
