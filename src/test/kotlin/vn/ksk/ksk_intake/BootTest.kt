/*
 * Checks which AOT core library the engine starts with over successive launches, driven only by
 * the stored patch preferences and files. Each test writes preferences and files as an installed
 * patch would, calls launch to simulate a new process, then reads the engine arguments and the
 * preferences the boot logic rewrote.
 */
package vn.ksk.ksk_intake

import io.flutter.FlutterInjector
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Boot-time patch handling: which core the engine starts with, over successive starts. */
@RunWith(RobolectricTestRunner::class)
class BootTest {

    /**
     * Engine arguments of the loader built by the latest launch; an empty list means the base
     * core.
     */
    private fun engineArgs() = FlutterInjector.instance().flutterLoader().engineArgs!!.toList()

    /**
     * The single argument that points the engine at file.
     */
    private fun library(file: File) = listOf("--aot-shared-library-name=${file.absolutePath}")

    @Test
    fun thirdBootOfAPendingPatchRollsBackToThePreviousVerifiedOne() {
        val previous = appFile("ksk_core_patch/v121/libapp.so")
        val pending = appFile("ksk_core_patch/v122/libapp.so")
        storePatch(122, pending)
        prefs().edit().putInt("prev_verified_patch_code", 121).putString("prev_verified_patch_path", previous.absolutePath).commit()
        // Two launches of a pending patch keep using it and count two attempts; the third
        // unconfirmed launch switches to the previous verified patch, marks it verified,
        // blacklists 122 and deletes its file.
        launch()
        launch()
        assertEquals(library(pending), engineArgs())
        assertEquals(2, prefs().getInt("boot_attempts", 0))

        launch()
        assertEquals(library(previous), engineArgs())
        assertEquals(121, prefs().getInt("patch_version_code", 0))
        assertEquals("verified", prefs().getString("boot_status", null))
        assertEquals(122, prefs().getInt("blacklisted_patch_code", 0))
        assertFalse(pending.exists())
    }

    @Test
    fun anEngineThatFailsWithThePatchFallsBackToTheBaseCore() {
        // These bytes lack the ELF header, so the patch cannot load; launch falls back to the base
        // core and blacklists 121.
        val notLoadable = appFile("ksk_core_patch/v121/libapp.so", ByteArray(100_000))
        storePatch(121, notLoadable)
        launch()
        assertEquals(emptyList<String>(), engineArgs())
        assertEquals(0, prefs().getInt("patch_version_code", 0))
        assertEquals(121, prefs().getInt("blacklisted_patch_code", 0))
        assertFalse(notLoadable.exists())
    }

    @Test
    fun aNewBaseApkClearsThePatch() {
        storePatch(121, appFile("ksk_core_patch/v121/libapp.so"))
        // A stored base version of 119 differs from the running APK's 120, so launch discards the
        // patch preferences and the whole patch directory.
        prefs().edit().putInt("base_apk_version_code", 119).commit()
        launch()
        assertEquals(emptyList<String>(), engineArgs())
        assertFalse(prefs().contains("patch_version_code"))
        assertFalse(File(RuntimeEnvironment.getApplication().filesDir, "ksk_core_patch").exists())
    }
}
