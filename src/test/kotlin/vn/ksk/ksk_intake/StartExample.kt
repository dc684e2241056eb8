package vn.ksk.ksk_intake

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app and, as the Dart side would, asks it for its version (mvn test -Dtest=StartExample). */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        println("getAppVersion: " + launch().call("getAppVersion").value)
    }
}
