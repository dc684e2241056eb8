package vn.ksk.ksk_intake

import android.os.Looper
import app.update.RalnoTraManager
import io.flutter.FlutterInjector
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the Dart side gets back from one call. */
class Reply : MethodChannel.Result {
    var count = 0
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var details: Any? = null

    override fun success(result: Any?) { value = result; count++ }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode; message = errorMessage; details = errorDetails; count++
    }

    override fun notImplemented() { code = "notImplemented"; count++ }
}

/** Starts the app as a new process would: a fresh engine loader, then MainActivity. */
fun launch(): MainActivity {
    FlutterInjector.reset()
    RalnoTraManager.activeFile = null
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Calls [method] over the updater channel as the Dart side does; runs the main looper until the reply comes. */
fun MainActivity.call(method: String, args: Map<String, Any?>? = null): Reply {
    val reply = Reply()
    MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, MainActivity.UPDATER_CHANNEL).invokeMethod(method, args, reply)
    waitUntil {
        shadowOf(Looper.getMainLooper()).idle()
        reply.count > 0
    }
    return reply
}

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("ksk_core_patch_prefs", 0)

/** [size] bytes that start as an ELF file does. */
fun elfBytes(size: Int = 100_000) = ByteArray(size) { (it % 251).toByte() }.also {
    byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()).copyInto(it)
}

/** A file of [bytes] under the app's files. */
fun appFile(name: String, bytes: ByteArray = elfBytes()) =
    File(RuntimeEnvironment.getApplication().filesDir, name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

/** Waits up to ten seconds for [done], which another thread brings about. */
fun waitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(5)
}

/** Stores [file] as the installed patch [code] (base 120), the way RalnoTraInstaller does. */
fun storePatch(code: Int, file: File, status: String = "pending", attempts: Int = 0) {
    prefs().edit().putInt("patch_version_code", code).putString("patch_version_name", "1.2.$code")
        .putString("patch_file_path", file.absolutePath).putInt("base_apk_version_code", 120)
        .putString("boot_status", status).putInt("boot_attempts", attempts).commit()
}
