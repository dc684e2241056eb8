package tasks

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import io.flutter.plugin.common.MethodChannel
import java.io.File
import vn.ksk.ksk_intake.MainActivity

/**
 * Kind 3 hands a verified APK to the system package installer in a PackageInstaller session and
 * replies true once the session is committed; the installer then asks the user to confirm.
 */
class FileResultTask(
    private val activity: MainActivity,
    private val file: File,
    private val result: MethodChannel.Result,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        try {
            val installer = activity.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                // The installer reports its status to this app's package.
                val status = Intent(ACTION_INSTALL_STATUS).setPackage(activity.packageName)
                val sender = PendingIntent.getBroadcast(activity, sessionId, status,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender
                session.commit(sender)
            }
            result.success(true)
        } catch (e: Exception) {
            result.error("INSTALL_ERROR", e.localizedMessage, null)
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "vn.ksk.ksk_intake.INSTALL_STATUS"
    }
}
