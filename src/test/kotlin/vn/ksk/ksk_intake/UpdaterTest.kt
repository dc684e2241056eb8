/*
 * Calls each updater channel method through MainActivity as the Dart side would and checks the
 * reply codes, the files left behind and the stored patch preferences. A fresh activity is
 * launched before every test. Helpers build SHA-256 hex digests, gzip payloads and RSA signatures
 * from a test-data key, so inputs can be made to pass or fail each check in turn. Refused
 * downloads inside the app's files are expected to be deleted.
 */
package vn.ksk.ksk_intake

import android.os.Looper
import android.os.Process
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Duration
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** The updater's channel methods, called as the Dart side calls them. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Set anew by start before each test, so each test talks to its own engine and channel.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = launch()
    }

    /**
     * Lowercase hex, two characters per byte; tests upper-case it where case-insensitive matching
     * is checked.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /** Signs [payload] with the private key kept as test data. */
    private fun sign(payload: String): String {
        // The key is Base64 text of a PKCS#8 DER private key; trim drops surrounding whitespace
        // before decoding.
        val der = Base64.getDecoder().decode(javaClass.getResource("/patch_signing_key.pkcs8.b64")!!.readText().trim())
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)))
        signature.update(payload.toByteArray())
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /**
     * Sends the path and expected hash under the argument names the channel reads; a null hash is
     * sent as null.
     */
    private fun installApk(file: File, sha: String?) = activity.call("installApk", mapOf("filePath" to file.path, "expectedSha256" to sha))

    @Test
    fun installApkChecksTheFileThenHandsItToThePackageInstaller() {
        val apk = "an apk".toByteArray()
        val sha = sha256(apk)
        // The refusals follow the checks in order: blank path, missing file, file outside the
        // app's directory, malformed hash, mismatched hash.
        assertEquals("INVALID_PATH", activity.call("installApk", mapOf("filePath" to "")).code)
        assertEquals("FILE_NOT_FOUND", installApk(File("/nonexistent/app.apk"), sha).code)
        val outside = File.createTempFile("outside", ".apk").apply { writeBytes(apk) }
        // A file outside the app directory is refused and left in place.
        assertEquals("INVALID_LOCATION", installApk(outside, sha).code)
        assertTrue(outside.exists())
        val shortHash = appFile("downloads/a.apk", apk)
        // A hash of the wrong length is refused as a security violation and the download is
        // deleted.
        assertEquals("SECURITY_VIOLATION", installApk(shortHash, "abc").code)
        assertFalse(shortHash.exists())
        val mismatch = appFile("downloads/b.apk", apk)
        assertEquals("CHECKSUM_MISMATCH", installApk(mismatch, sha256(byteArrayOf(1))).code)
        assertFalse(mismatch.exists())

        // Upper-case hex still matches, the reply arrives once, and one package installer session
        // is opened.
        val reply = installApk(appFile("downloads/c.apk", apk), sha.uppercase())
        // Runs pending main-looper work so the install has finished before the session count is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, reply.value)
        assertEquals(1, reply.count)
        assertEquals(1, activity.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun installRalnoTraInstallsASignedPatchAndRefusesAWrongOrMissingSignature() {
        val core = elfBytes()
        val hash = sha256(core).uppercase()
        // Sends a gzipped core with its upper-case hash and a signature; targetVersionCode 121
        // must match the signed "code:hash" text.
        fun install(signature: String?) = activity.call("installRalnoTra", mapOf(
            "filePath" to appFile("downloads/core.gz", gzip(core)).path, "expectedSha256" to hash,
            "expectedSignature" to signature, "targetVersionCode" to 121, "targetVersionName" to "1.2.1"))

        // A signature over version 122 does not match target 121; a missing or blank signature is
        // refused the same way.
        assertEquals("SIGNATURE_INVALID", install(sign("122:$hash")).code)
        assertEquals("SIGNATURE_INVALID", install(null).code)
        assertEquals("SIGNATURE_INVALID", install(" ").code)
        // With the matching signature the core is unzipped into v121/libapp.so, stored as the
        // pending patch, and a label built from name and code is kept for the next version query.
        assertEquals(true, install(sign("121:$hash")).value)
        val lib = File(activity.filesDir, "ksk_core_patch/v121/libapp.so")
        assertArrayEquals(core, lib.readBytes())
        assertEquals(121, prefs().getInt("patch_version_code", 0))
        assertEquals(lib.absolutePath, prefs().getString("patch_file_path", null))
        assertEquals("pending", prefs().getString("boot_status", null))
        assertEquals("v1.2.1 (Build 121)", prefs().getString("just_updated_label", null))
    }

    @Test
    fun installRalnoTraRefusesWhatIsNotTheExpectedCore() {
        // Sends the core uncompressed so the hash is checked against the raw bytes.
        fun install(bytes: ByteArray, hash: String?, code: Int = 121) = activity.call("installRalnoTra", mapOf(
            "filePath" to appFile("downloads/core.so", bytes).path, "expectedSha256" to hash, "isGzipped" to false,
            "targetVersionCode" to code))
        val core = elfBytes()
        // A target code of 0 is refused as invalid arguments before any hash is checked.
        assertEquals("INVALID_ARGS", install(core, sha256(core), code = 0).code)
        assertEquals("SECURITY_VIOLATION", install(core, "abc").code)
        val mismatch = install(core, sha256(byteArrayOf(1)))
        assertEquals("CHECKSUM_MISMATCH", mismatch.code)
        // The mismatch reply carries the actual upper-case digest in its details.
        assertEquals(sha256(core).uppercase(), mismatch.details)
        val notElf = ByteArray(1000)
        // Bytes with the right hash but no ELF header are refused as an invalid core; none of
        // these refusals leaves a library or a stored version code.
        assertEquals("INVALID_CORE", install(notElf, sha256(notElf)).code)
        assertFalse(File(activity.filesDir, "ksk_core_patch/v121/libapp.so").exists())
        assertEquals(0, prefs().getInt("patch_version_code", 0))
    }

    @Test
    fun confirmingABootVerifiesThePatchAndRemovesTheOthers() {
        val older = appFile("ksk_core_patch/v121/libapp.so")
        val current = appFile("ksk_core_patch/v122/libapp.so")
        // One boot attempt is already counted against version 122.
        storePatch(122, current, attempts = 1)
        assertEquals(true, activity.call("confirmPatchBootSuccess").value)
        assertEquals("verified", prefs().getString("boot_status", null))
        assertEquals(0, prefs().getInt("boot_attempts", -1))
        // The other patch directories are removed on another thread, so the test polls for it.
        waitUntil { !older.parentFile!!.exists() }
        assertFalse(older.parentFile!!.exists())
        assertTrue(current.exists())
    }

    @Test
    fun restartRepliesThenRelaunchesAndEndsTheProcess() {
        // The reply comes first; the process is not yet killed until the main looper runs on past
        // a delay.
        assertEquals(true, activity.call("restartAppForRalnoTra").value)
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // After 120 ms of looper time the relaunch intent for MainActivity has been started and
        // the process killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun appVersionReportsThePatchTheJustUpdatedLabelOnceAndTheBlacklist() {
        storePatch(121, appFile("ksk_core_patch/v121/libapp.so"))
        prefs().edit().putString("just_updated_label", "v1.2.121 (Build 121)").commit()
        val patched = activity.call("getAppVersion").value as Map<*, *>
        // With a stored patch the reported version is the patch's code and name, while the base
        // APK code stays 120.
        assertEquals(121L, patched["versionCode"])
        assertEquals("1.2.121", patched["versionName"])
        assertEquals(120L, patched["baseApkVersionCode"])
        assertEquals(true, patched["isCorePatched"])
        assertEquals("v1.2.121 (Build 121)", patched["justUpdatedTo"])
        // The just-updated label is reported once and comes back empty on the next call.
        assertEquals("", (activity.call("getAppVersion").value as Map<*, *>)["justUpdatedTo"])

        // An undersized patch is rolled back: with no previous one, its code is blacklisted.
        storePatch(123, appFile("ksk_core_patch/v123/libapp.so", elfBytes(10)))
        // The same query that performs the rollback already reports base version 120,
        // isCorePatched false and 123 as blacklistedPatchCode.
        val rolledBack = activity.call("getAppVersion").value as Map<*, *>
        assertEquals(120L, rolledBack["versionCode"])
        assertEquals(false, rolledBack["isCorePatched"])
        assertEquals(123, rolledBack["blacklistedPatchCode"])
    }

    @Test
    fun installPermissionAnswerAndSettingsScreen() {
        // The shadow package manager refuses unknown-source installs until the test allows them.
        assertEquals(false, activity.call("canRequestPackageInstalls").value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, activity.call("canRequestPackageInstalls").value)
        // Opening the settings starts the unknown-app-sources screen with this app's package URI.
        assertEquals(true, activity.call("openInstallPermissionSettings").value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:vn.ksk.ksk_intake", settings.dataString)
    }
}
