/*
 * Covers a plain start: with no patch the engine gets no extra arguments and the updater channel
 * reports base version 1.2.0 (120), while with a stored patch the engine loads that library and
 * counts one boot attempt.
 */
package vn.ksk.ksk_intake

import io.flutter.FlutterInjector
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithoutPatchAndAnswersOnTheChannel() {
        val activity = launch()
        assertArrayEquals(arrayOf<String>(), FlutterInjector.instance().flutterLoader().engineArgs)
        val version = activity.call("getAppVersion").value as Map<*, *>
        assertEquals("1.2.0", version["versionName"])
        assertEquals(120L, version["versionCode"])
        // A method the channel does not handle replies notImplemented.
        assertEquals("notImplemented", activity.call("noSuchMethod").code)
    }

    @Test
    fun startsTheEngineWithAStoredPatch() {
        val patch = appFile("ksk_core_patch/v121/libapp.so")
        storePatch(121, patch)
        launch()
        assertArrayEquals(arrayOf("--aot-shared-library-name=${patch.absolutePath}"),
            FlutterInjector.instance().flutterLoader().engineArgs)
        // This start is counted against the still pending patch.
        assertEquals(1, prefs().getInt("boot_attempts", 0))
    }
}
