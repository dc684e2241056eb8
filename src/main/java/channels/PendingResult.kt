package channels

import io.flutter.plugin.common.MethodChannel

/** A method-channel [result] still to be replied to. */
class PendingResult(@JvmField val result: MethodChannel.Result)
