/*
 * Installs a downloaded native library patch on a background thread and reports the outcome to a
 * Flutter method channel result on the UI thread. run first checks that the download sits under
 * the app's files, cache or external files directory and that filesDir has room. It then streams
 * the download, gunzipping it if requested, into a temp file while hashing it and capturing its
 * first four bytes. The temp file is kept only if it starts with the ELF magic, its SHA-256
 * matches expectedSha256 and the signature verifies over "versionCode:hash". It is then moved to
 * libapp.so in a per-version directory and recorded in shared preferences as pending. Each early
 * exit, the success path and the exception handler post one reply through runOnUiThread.
 */
package app.ralnotra

import app.update.RalnoTraManager
import vn.ksk.ksk_intake.MainActivity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream

internal class RalnoTraInstaller(
    val file: File,
    val activity: MainActivity,
    val versionCode: Int,
    val gzipped: Boolean,
    val expectedSha256: String,
    val signature: String?,
    val versionName: String,
    val resultCallback: MethodChannel.Result
) : Runnable {

    override fun run() {
        try {
            // Canonical paths resolve ".." segments and symlinks, so the prefix check below
            // compares real locations.
            val canonicalFilePath = file.canonicalPath
            val allowedRoots = listOfNotNull(
                activity.applicationContext.filesDir?.canonicalPath,
                activity.applicationContext.cacheDir?.canonicalPath,
                activity.applicationContext.getExternalFilesDir(null)?.canonicalPath
            )
            // If none of the roots can be resolved, the location check is skipped entirely.
            if (allowedRoots.isNotEmpty() &&
                allowedRoots.none { canonicalFilePath.startsWith(it) }
            ) {
                activity.runOnUiThread(ResultReply(resultCallback, 3))
                return
            }
            // Refuse when filesDir has less than 25 MiB free; a reported value below 1 is not treated as low space.
            val freeBytes = activity.filesDir.usableSpace
            if (freeBytes in 1L until 25L * 1024 * 1024) {
                file.delete()
                activity.runOnUiThread(ResultReply(resultCallback, 4))
                return
            }

            // Each version gets its own directory: for example, versionCode 12 gives
            // filesDir/ksk_core_patch/v12.
            val baseDir = File(activity.filesDir, "ksk_core_patch")
            val patchDir = File(baseDir, "v" + versionCode)
            if (!patchDir.exists()) {
                patchDir.mkdirs()
            }

            // Extract and verify
            val tmpFile = File(patchDir, "libapp.so.tmp")
            // A temp file left over from an earlier run is made writable first so that the delete
            // can succeed.
            if (tmpFile.exists()) {
                tmpFile.setWritable(true, false)
                tmpFile.delete()
            }

            val digest = MessageDigest.getInstance("SHA-256")
            val magicBytes = ByteArray(4)
            var magicBytesRead = 0

            // Both streams are closed by use, and the hash covers the unpacked bytes, so
            // expectedSha256 has to be the hash of the decompressed library.
            file.inputStream().buffered().use { fis ->
                (if (gzipped) GZIPInputStream(fis) else fis).use { unpacked ->
                    tmpFile.outputStream().buffered().use { out ->
                        val buffer = ByteArray(16384)
                        var bytesRead: Int
                        while (unpacked.read(buffer).also { bytesRead = it } != -1) {
                            // A read may return fewer than four bytes, so the magic is gathered
                            // across reads: for example, reads of 2 and then 5 bytes copy 2 bytes
                            // and then 2 more.
                            if (magicBytesRead < 4) {
                                val toCopy = minOf(4 - magicBytesRead, bytesRead)
                                System.arraycopy(buffer, 0, magicBytes, magicBytesRead, toCopy)
                                magicBytesRead += toCopy
                            }
                            digest.update(buffer, 0, bytesRead)
                            out.write(buffer, 0, bytesRead)
                        }
                        out.flush()
                    }
                }
            }
            // The download is deleted once it is extracted, even if the checks below reject the
            // result.
            file.delete()

            // A payload shorter than four bytes also fails this check.
            val isElf = magicBytesRead == 4 &&
                magicBytes[0] == 0x7F.toByte() && magicBytes[1] == 'E'.code.toByte() &&
                magicBytes[2] == 'L'.code.toByte() && magicBytes[3] == 'F'.code.toByte()
            if (!isElf) {
                tmpFile.delete()
                activity.runOnUiThread(ResultReply(resultCallback, 5))
                return
            }
            // The hex digits are formatted with Locale.ROOT and upper-cased, while the comparison
            // trims expectedSha256 and ignores case. On a mismatch, the computed hash is sent back
            // with the reply.
            val extractedHash = digest.digest().joinToString("") {
                "%02x".format(Locale.ROOT, it)
            }.uppercase()
            if (!extractedHash.equals(expectedSha256.trim(), ignoreCase = true)) {
                tmpFile.delete()
                activity.runOnUiThread(ResultWithValue(14, resultCallback, extractedHash))
                return
            }

            // A null or blank signature is refused; a non-blank one must verify
            // against "versionCode:hash".
            val payloadForSigVerify = "$versionCode:$extractedHash"
            if (signature.isNullOrBlank() || !RalnoTraManager.verifySignature(payloadForSigVerify, signature)) {
                tmpFile.delete()
                activity.runOnUiThread(ResultReply(resultCallback, 6))
                return
            }

            // Finalize
            val patchFile = File(patchDir, "libapp.so")
            if (patchFile.exists()) {
                patchFile.setWritable(true, false)
                patchFile.delete()
            }
            // renameTo can fail, for example across file systems, so the fallback is a copy that
            // overwrites, followed by deleting the temp file.
            val renamed = tmpFile.renameTo(patchFile)
            if (!renamed) {
                tmpFile.copyTo(patchFile, overwrite = true)
                tmpFile.delete()
            }
            // The installed library ends up readable and executable by all and not writable, which
            // is why an existing copy is made writable before it is deleted above.
            patchFile.setReadable(true, false)
            patchFile.setExecutable(true, false)
            patchFile.setWritable(false, false)
            patchFile.setReadOnly()

            // Record the installed patch in prefs with boot status "pending".
            val baseApk = RalnoTraManager.getAppVersion(activity).second
            val prefs: SharedPreferences =
                activity.getSharedPreferences(
                    "ksk_core_patch_prefs", Context.MODE_PRIVATE
                )
            // The old values are read before the edit so that the earlier verified patch can be
            // preserved.
            val previousPatchVersion = prefs.getInt("patch_version_code", 0)
            val previousBootStatus = prefs.getString("boot_status", "")
            val previousPatchPath = prefs.getString("patch_file_path", null)

            val editor = prefs.edit()
                .also { e ->
                    if (previousPatchVersion > 0 &&
                        previousPatchVersion != versionCode &&
                        previousBootStatus == "verified" &&
                        previousPatchPath != null &&
                        !previousPatchPath.isBlank() &&
                        File(previousPatchPath).exists()
                    ) {
                        // Keep the previously verified patch's details under the prev_verified_* keys
                        e.putInt("prev_verified_patch_code", previousPatchVersion)
                            .putString(
                                "prev_verified_patch_name",
                                prefs.getString("patch_version_name", "1.0.0")
                            )
                            .putString("prev_verified_patch_path", previousPatchPath)
                            .putString(
                                "prev_verified_patch_sha256",
                                prefs.getString("patch_sha256", "")
                            )
                    }
                }
                .putInt("patch_version_code", versionCode)
                .putString("patch_version_name", versionName)
                .putString("patch_file_path", patchFile.absolutePath)
                .putString("patch_sha256", extractedHash)
                .putInt("base_apk_version_code", baseApk.toInt())
                .putString("boot_status", "pending")
                .putInt("boot_attempts", 0)
                .putString("just_updated_label", "v$versionName (Build $versionCode)")
            // commit writes synchronously, so the preferences are stored before the success reply
            // is posted.
            editor.commit()

            Log.i(
                "KskCoreUpdater",
                "Core patch v$versionName ($versionCode) installed at ${patchFile.absolutePath}"
            )
            activity.runOnUiThread(ResultReply(resultCallback, 7))
        } catch (e: Exception) {
            // Any exception, including I/O errors or a corrupt gzip stream, ends here and is
            // handed with the callback to ResultError on the UI thread.
            Log.e("KskCoreUpdater", "installRalnoTra failed", e)
            activity.runOnUiThread(
                ResultError(resultCallback, e, 1)
            )
        }
    }

}
