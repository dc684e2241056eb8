package app.ralnotra

import io.flutter.plugin.common.MethodChannel

/**
 * Posts one method-channel reply, chosen by [kind]: 0-2 refuse an APK install, 3-6 refuse a core
 * patch, 7 reports an installed core patch.
 */
class ResultReply(private val result: MethodChannel.Result, private val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> result.error("INVALID_LOCATION", "APK file must be inside the app's own storage", null)
            1 -> result.error("SECURITY_VIOLATION", "Valid 64-char SHA-256 is mandatory for APK install", null)
            2 -> result.error("CHECKSUM_MISMATCH", "APK file does not match the expected SHA-256", null)
            3 -> result.error("INVALID_LOCATION", "Core patch file must be inside the app's own storage", null)
            4 -> result.error("INSUFFICIENT_STORAGE", "Less than 25 MiB free for the core patch", null)
            5 -> result.error("INVALID_CORE", "Core patch is not an ELF shared library", null)
            6 -> result.error("SIGNATURE_INVALID", "Core patch signature does not verify", null)
            else -> result.success(true)
        }
    }
}

/** Posts the error reply for [error]: kind 0 from an APK install, kind 1 from a core patch install. */
class ResultError(
    private val result: MethodChannel.Result,
    private val error: Exception,
    private val kind: Int,
) : Runnable {

    override fun run() {
        val code = if (kind == 0) "INSTALL_ERROR" else "CORE_PATCH_ERROR"
        result.error(code, error.localizedMessage, null)
    }
}
