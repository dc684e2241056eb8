/*
 * Runs one of several jobs chosen by kind, with the four slots holding that job's values. Kind 0
 * checks a downloaded file's location and SHA-256, then answers the channel result on the UI
 * thread. Kinds 1 to 3 send a channel error, and kinds 4 and 5 pass on a capture callback.
 */
package app.ralnotra

import callbacks.ResultHandler

import capture.CaptureCallbackWrapper

import channels.PendingResult

import tasks.FileResultTask

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import dev.steenbakker.mobile_scanner.BarcodeHandler

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.security.MessageDigest

import vn.ksk.ksk_intake.MainActivity

// Runnable whose kind selects the work: 0 verifies a downloaded file, 1-3 report a
// method-channel error, 4 and 5 forward a capture completion or failure.
class ScannerCallbackTask(
  @JvmField val target: Any?,
  @JvmField val first: Any?,
  @JvmField val second: Any?,
  @JvmField val result: Any?,
  @JvmField val kind: Int,
) : Runnable {

  /**
   * This constructor stores message in first and code in second, so the error cases pass second,
   * first and result on as code, message and details.
   */
  constructor(target: Any?, code: String?, message: String?, details: Any?, kind: Int) :
    this(target, message as Any?, code as Any?, details, kind)

  override fun run() {
    when (kind) {
      // Accepts the file only if it lies in an app-private directory and matches the expected SHA-256.
      0 -> {
        val file = target as File
        val activity = first as MainActivity
        val expectedSha = second as String?
        val result = result as MethodChannel.Result

        try {
          val canonicalPath = file.canonicalPath
          // Roots that resolve to null drop out of the list; if none are left, the location check
          // below is skipped.
          val appPrivateRoots = listOfNotNull(
            activity.applicationContext.filesDir?.canonicalPath,
            activity.applicationContext.cacheDir?.canonicalPath,
            activity.applicationContext.getExternalFilesDir(null)?.canonicalPath
          )

          if (appPrivateRoots.isNotEmpty() && appPrivateRoots.none { canonicalPath.startsWith(it, ignoreCase = false) }) {
            activity.runOnUiThread(ResultReply(result, 0))
            return
          }

          // A SHA-256 hex digest is 64 characters long, so any other expected value is rejected
          // before the file is hashed.
          if (expectedSha == null || expectedSha.isBlank() || expectedSha.trim().length != 64) {
            file.delete()
            activity.runOnUiThread(ResultReply(result, 1))
            return
          }

          val digest = MessageDigest.getInstance("SHA-256")
          // Hashes the file in 16 KiB chunks, so it is never read into memory whole.
          file.inputStream().buffered().use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read == -1) break
              digest.update(buffer, 0, read)
            }
          }
          // Each byte prints as two hex digits, and negative bytes print as their unsigned value
          // (-1 gives "ff"), so 32 bytes give 64 characters.
          val actualSha = digest.digest().joinToString("") { "%02x".format(it) }

          // Case is ignored, so an uppercase expected hash still matches the lowercase digest.
          if (!actualSha.equals(expectedSha.trim(), ignoreCase = true)) {
            file.delete()
            activity.runOnUiThread(ResultReply(result, 2))
            return
          }

          activity.runOnUiThread(FileResultTask(activity, file, result, 3))
        } catch (error: Exception) {
          // Any failure, such as an unreadable file or a missing algorithm, is reported through
          // the result rather than thrown.
          activity.runOnUiThread(ResultError(result, error, 0))
        }
      }
      1 -> (target as PendingResult).result.error(second as String, first as String, result)
      2 -> BarcodeHandler.sendError(target as BarcodeHandler, second as String, first as String, result)
      3 -> (target as ResultHandler).result.error(second as String, first as String, result)
      4 -> (target as CaptureCallbackWrapper).callback.onCaptureCompleted(first as CameraCaptureSession, second as CaptureRequest, result as TotalCaptureResult)
      else -> (target as CaptureCallbackWrapper).callback.onCaptureFailed(first as CameraCaptureSession, second as CaptureRequest, result as CaptureFailure)
    }
  }
}
