/*
 * Chooses which downloaded Flutter core library the app loads, guarding it with a boot-attempt
 * counter in private SharedPreferences and falling back first to the previously verified patch and
 * then to the APK's own core. resolvePatchedCore drives startup by calling findValidPatch, which
 * checks the stored patch against the installed version code, the attempt counter and the file on
 * disk. Each failure goes through rollbackToPrevious, which ends in clearPatchState when no
 * earlier patch is usable. activeFile caches the chosen file across calls and threads, and
 * verifySignature separately checks RSA signatures over payload strings.
 */
package app.update

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import io.flutter.FlutterInjector
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Resolves, loads and rolls back patched Flutter core libraries stored in the app's files
 * directory, and verifies RSA signatures of patch payloads.
 */
object RalnoTraManager {

    private const val TAG = "KskCoreUpdater"
    private const val PREFS_NAME = "ksk_core_patch_prefs"
    /**
     * The patch_* keys describe the current patch; the prev_verified_* keys hold the earlier patch
     * that rollbackToPrevious promotes back into them.
     */
    private const val KEY_PATCH_VERSION_CODE = "patch_version_code"
    private const val KEY_BASE_APK_VERSION_CODE = "base_apk_version_code"
    private const val KEY_PATCH_VERSION_NAME = "patch_version_name"
    private const val KEY_PATCH_FILE_PATH = "patch_file_path"
    private const val KEY_PATCH_SHA256 = "patch_sha256"
    private const val KEY_BOOT_STATUS = "boot_status" // "pending" or "verified"
    private const val KEY_BOOT_ATTEMPTS = "boot_attempts"
    /**
     * rollbackToPrevious and clearPatchState write the last failing patch code here, and
     * clearPatchState keeps it when it wipes the other keys.
     */
    private const val KEY_BLACKLISTED_PATCH_CODE = "blacklisted_patch_code"
    private const val KEY_PREV_VERIFIED_PATCH_CODE = "prev_verified_patch_code"
    private const val KEY_PREV_VERIFIED_PATCH_NAME = "prev_verified_patch_name"
    private const val KEY_PREV_VERIFIED_PATCH_PATH = "prev_verified_patch_path"
    private const val KEY_PREV_VERIFIED_PATCH_SHA256 = "prev_verified_patch_sha256"

    /**
     * With a limit of 2, the first two boot-sequence calls raise the count 0→1→2 while the status
     * stays pending, and the third call rolls back.
     */
    private const val MAX_BOOT_ATTEMPTS = 2
    /**
     * Minimum byte length for a patch file to count as usable; a shorter file is treated like a
     * missing one.
     */
    private const val MIN_LIB_APP_SIZE = 100000L

    /**
     * Volatile so that a file chosen on one thread is seen by others; findValidPatch and a
     * successful rollback set it, and clearPatchState resets it to null.
     */
    @Volatile
    var activeFile: File? = null

    /**
     * PATCH RESOLVER:
     * Returns the patched core library to use. If the FlutterLoader is not initialized yet,
     * initializes it with that library and rolls the patch back if this fails.
     */
    fun resolvePatchedCore(context: ContextWrapper): File? {
        val appContext = context.applicationContext
        val loader = FlutterInjector.instance().flutterLoader()
        // Once the loader has been initialized, this only reports the cached or stored patch,
        // passing false so that no boot attempt is counted.
        if (loader.initialized()) {
            return activeFile ?: findValidPatch(appContext, isBootSequence = false)
        }

        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Read before findValidPatch runs, because that call may itself roll back or clear these
        // prefs, and the catch below needs the code that was current at entry.
        val currentPatchCode = prefs.getInt(KEY_PATCH_VERSION_CODE, 0)

        try {
            val file = findValidPatch(appContext, isBootSequence = true)
            if (file != null) {
                Log.i(TAG, "Initializing FlutterLoader with patched core: ${file.absolutePath}")
                // The shared-library-name argument points the loader at the patch file instead of
                // the library bundled in the APK.
                loader.startInitialization(appContext)
                loader.ensureInitializationComplete(
                    appContext,
                    arrayOf("--aot-shared-library-name=${file.absolutePath}")
                )
                return file
            }
        } catch (e: Exception) {
            // Any exception here, including one from findValidPatch, rolls back the entry-time
            // code, and this call then returns null rather than any file the rollback restores.
            Log.e(TAG, "Failed to initialize patched Flutter core, rolling back v$currentPatchCode", e)
            rollbackToPrevious(appContext, currentPatchCode)
        }
        return null
    }

    /**
     * PATCH RETRIEVAL:
     * Checks the stored patch against the base APK version, its boot attempts and its file size.
     */
    fun findValidPatch(context: Context, isBootSequence: Boolean): File? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val verifiedPatchCode = prefs.getInt(KEY_PATCH_VERSION_CODE, 0)
        // A code of 0 or less, which includes the default when nothing was ever stored, means
        // there is no patch.
        if (verifiedPatchCode <= 0) return null

        // getAppVersion returns a Long, and toInt keeps its low 32 bits; if the lookup fails, the
        // value is 1.
        val currentBaseVersionCode = getAppVersion(context).second.toInt()
        // Patch codes share the APK version-code scale. With base 120, patch 121 survives, but the
        // patch is cleared once the installed base reaches 121, or when it differs from a recorded
        // base (119 recorded, 120 installed).
        val registeredBaseVersionCode = prefs.getInt(KEY_BASE_APK_VERSION_CODE, 0)

        // 1. Base APK replacement check
        if (currentBaseVersionCode >= verifiedPatchCode || (registeredBaseVersionCode > 0 && currentBaseVersionCode != registeredBaseVersionCode)) {
            Log.i(TAG, "Base APK upgraded ($currentBaseVersionCode vs patch $verifiedPatchCode). Cleaning old core patch.")
            clearPatchState(context)
            return null
        }

        // 2. Crash Tracking & Rollback Check
        val bootStatus = prefs.getString(KEY_BOOT_STATUS, "pending") ?: "pending"
        val bootAttempts = prefs.getInt(KEY_BOOT_ATTEMPTS, 0)
        // A status other than pending skips both this limit and the attempt counting in step 5.
        if (bootStatus == "pending" && bootAttempts >= MAX_BOOT_ATTEMPTS) {
            Log.w(TAG, "Core patch v$verifiedPatchCode failed to boot $bootAttempts times. Triggering N-1 / Base rollback.")
            // The result of the rollback, either the promoted previous patch or null, becomes this
            // call's result.
            return rollbackToPrevious(context, verifiedPatchCode)
        }

        // 3. Patch file check
        val patchPath = prefs.getString(KEY_PATCH_FILE_PATH, null) ?: return null
        // A stored code with no path returns null without rolling back, while a path whose file is
        // gone or too short does roll back.
        val patchFile = File(patchPath)
        // Sanity size validation
        if (!patchFile.exists() || patchFile.length() < MIN_LIB_APP_SIZE) {
            return rollbackToPrevious(context, verifiedPatchCode)
        }

        // 4. Make the patch file read-only and executable
        try {
            // Failures here are swallowed and the setters' boolean results are ignored, so the
            // file is returned whether or not its permissions changed.
            patchFile.setReadable(true, false)
            patchFile.setExecutable(true, false)
            patchFile.setWritable(false, false)
            patchFile.setReadOnly()
        } catch (_: Exception) {}

        // 5. Record boot attempt
        if (isBootSequence && bootStatus == "pending") {
            // commit writes synchronously, so the raised count is on disk before the library loads
            // and still counts if the process dies during startup.
            prefs.edit().putInt(KEY_BOOT_ATTEMPTS, bootAttempts + 1).commit()
        }

        // Cached so that resolvePatchedCore calls made after initialization reuse this file.
        activeFile = patchFile
        return patchFile
    }

    /**
     * N-1 ROLLBACK:
     * Deletes the failing patch and switches to the previously verified patch if it is still usable,
     * otherwise clears the patch state.
     */
    fun rollbackToPrevious(context: Context, failingPatchCode: Int): File? {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The previous-patch entries are read before anything is deleted or rewritten.
            val prevCode = prefs.getInt(KEY_PREV_VERIFIED_PATCH_CODE, 0)
            val prevName = prefs.getString(KEY_PREV_VERIFIED_PATCH_NAME, null)
            val prevPath = prefs.getString(KEY_PREV_VERIFIED_PATCH_PATH, null)
            val prevSha = prefs.getString(KEY_PREV_VERIFIED_PATCH_SHA256, null)

            // Clean up folder of failed patch version
            if (failingPatchCode > 0) {
                // Only the failing version's folder under filesDir/ksk_core_patch is removed, and
                // its direct children are made writable first because patch files are locked
                // read-only.
                val failDir = File(File(context.filesDir, "ksk_core_patch"), "v$failingPatchCode")
                if (failDir.exists()) {
                    failDir.listFiles()?.forEach { it.setWritable(true, false) }
                    failDir.deleteRecursively()
                }
            }

            // The previous patch is reused only when it has a positive code, a non-blank path and
            // a file still at least MIN_LIB_APP_SIZE bytes long.
            if (prevCode > 0 && !prevPath.isNullOrBlank()) {
                val prevFile = File(prevPath)
                if (prevFile.exists() && prevFile.length() >= MIN_LIB_APP_SIZE) {
                    // Re-lock the N-1 prev file
                    prevFile.setReadable(true, false)
                    prevFile.setExecutable(true, false)
                    prevFile.setWritable(false, false)
                    prevFile.setReadOnly()

                    // Restore prefs
                    prefs.edit()
                        .putInt(KEY_PATCH_VERSION_CODE, prevCode)
                        .putString(KEY_PATCH_VERSION_NAME, prevName ?: "1.0.0")
                        .putString(KEY_PATCH_FILE_PATH, prevFile.absolutePath)
                        .putString(KEY_PATCH_SHA256, prevSha ?: "")
                        .putString(KEY_BOOT_STATUS, "verified") // N-1 is verified
                        .putInt(KEY_BOOT_ATTEMPTS, 0)
                        .putInt(KEY_BLACKLISTED_PATCH_CODE, failingPatchCode) // Blacklist current failed version
                        .remove(KEY_PREV_VERIFIED_PATCH_CODE)
                        .remove(KEY_PREV_VERIFIED_PATCH_NAME)
                        .remove(KEY_PREV_VERIFIED_PATCH_PATH)
                        .remove(KEY_PREV_VERIFIED_PATCH_SHA256)
                        .commit()

                    // The promoted entries were removed from the prev keys, so a second failure
                    // finds no earlier patch and falls through to clearPatchState; the base APK
                    // version key is left unchanged.
                    Log.w(TAG, "Rolled back from failed patch v$failingPatchCode to verified N-1 patch v$prevCode")
                    activeFile = prevFile
                    return prevFile
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, and the method still ends by clearing the state below.
            Log.e(TAG, "N-1 patch rollback failed: ${e.localizedMessage}")
        }

        // Fall back to the base APK core
        clearPatchState(context, failingPatchCode)
        // Null means no patch remains, and the failing code was passed on so that it stays
        // blacklisted after the wipe.
        return null
    }

    /**
     * Returns the installed versionName and versionCode, using the newer PackageManager call on
     * API 33+ and longVersionCode on API 28+; any failure yields ("1.0.0", 1).
     */
    fun getAppVersion(context: Context): Pair<String, Long> {
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode also carries versionCodeMajor in its upper 32 bits.
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            Pair(packageInfo.versionName ?: "1.0.0", versionCode)
        } catch (_: Exception) {
            Pair("1.0.0", 1L)
        }
    }

    /**
     * Maps the native library directory name to one of two ABI names: a name containing 64, such
     * as arm64 or x86_64, gives arm64-v8a, and one containing arm gives armeabi-v7a.
     */
    fun getAbi(context: Context): String {
        return try {
            val libDir = context.applicationInfo.nativeLibraryDir ?: ""
            val dirName = File(libDir).name.lowercase()
            when {
                dirName.contains("64") -> "arm64-v8a"
                dirName.contains("arm") -> "armeabi-v7a"
                else -> {
                    // When the name matches neither, for example an empty path, the first
                    // supported device ABI decides the same way, so any ABI without 64 reports
                    // armeabi-v7a.
                    val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
                    if (abi.contains("64")) "arm64-v8a" else "armeabi-v7a"
                }
            }
        } catch (_: Exception) {
            val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
            if (abi.contains("64")) "arm64-v8a" else "armeabi-v7a"
        }
    }

    /**
     * Wipes every key in the prefs file, including the base version and prev entries, and deletes
     * the whole patch directory, keeping only the blacklist code.
     */
    fun clearPatchState(context: Context, activeOrFailingCode: Int = 0) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val existingBlacklist = prefs.getInt(KEY_BLACKLISTED_PATCH_CODE, 0)
            // A positive argument replaces the stored code, and otherwise the stored code is kept:
            // stored 5 with argument 0 keeps 5, while stored 9 with argument 7 writes 7.
            val maxBlacklisted = if (activeOrFailingCode > 0) activeOrFailingCode else existingBlacklist

            val editor = prefs.edit().clear()
            if (maxBlacklisted > 0) {
                editor.putInt(KEY_BLACKLISTED_PATCH_CODE, maxBlacklisted)
            }
            editor.commit()

            val patchDir = File(context.filesDir, "ksk_core_patch")
            if (patchDir.exists()) {
                // Files two levels down, at ksk_core_patch/v<code>/file, are made writable before
                // the recursive delete.
                patchDir.listFiles()?.forEach { versionDir ->
                    versionDir.listFiles()?.forEach { file ->
                        file.setWritable(true, false)
                    }
                }
                patchDir.deleteRecursively()
            }
            // If an exception is thrown earlier, it is only logged, and activeFile keeps its old
            // value.
            activeFile = null
        } catch (e: Exception) {
            Log.w(TAG, "Error clearing core patch state: ${e.localizedMessage}")
        }
    }

    /**
     * Checks a Base64 SHA256withRSA signature over the UTF-8 bytes of payload against the key from
     * PublicKeyHolder; it returns false on a mismatch and on any error, such as bad Base64 or a
     * bad key.
     */
    fun verifySignature(payload: String, signatureB64: String): Boolean {
        return try {
            val publicKeyBytes = PublicKeyHolder.decodeKey(java.util.Base64.getDecoder())
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding for KeyFactory to
            // accept them.
            val spec = X509EncodedKeySpec(publicKeyBytes)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(spec)

            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            signature.update(payload.toByteArray(Charsets.UTF_8))

            // Only surrounding whitespace is trimmed; the basic decoder throws on embedded line
            // breaks or URL-safe characters, and the catch below handles that.
            val sigBytes = java.util.Base64.getDecoder().decode(signatureB64.trim())
            signature.verify(sigBytes)
        } catch (e: Exception) {
            Log.e(TAG, "RSA-4096 signature verification error: ${e.localizedMessage}")
            false
        }
    }
}
