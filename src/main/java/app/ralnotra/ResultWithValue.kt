package app.ralnotra

import io.flutter.plugin.common.MethodChannel

/** Posts a method-channel reply that carries [value]; kind 14 reports a core patch checksum mismatch with the actual hash. */
class ResultWithValue(
    @JvmField val kind: Int,
    private val result: MethodChannel.Result,
    private val value: Any?,
) : Runnable {

    override fun run() {
        result.error("CHECKSUM_MISMATCH", "Core patch SHA-256 mismatch, actual $value", value)
    }
}
