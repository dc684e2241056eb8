package common

import android.app.Activity
import android.content.Intent
import android.os.Process

/** Kind 11 restarts the app: starts the package's launch intent in a new task, then ends this process. */
class IndexedRunnable(@JvmField val kind: Int, private val activity: Activity) : Runnable {

    override fun run() {
        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
            activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        Process.killProcess(Process.myPid())
    }
}
