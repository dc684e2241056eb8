package background

import java.io.File
import vn.ksk.ksk_intake.MainActivity

/** Kind 1 cleans up after a confirmed boot: removes every patch folder other than v[versionCode]. */
class ActivityJob(
    private val activity: MainActivity,
    private val versionCode: Int,
    @JvmField val kind: Int,
) : Runnable {

    override fun run() {
        val keep = "v$versionCode"
        File(activity.filesDir, "ksk_core_patch").listFiles()?.filter { it.name != keep }?.forEach { dir ->
            // Write permission is restored first, undoing the read-only lock on the patch file.
            dir.listFiles()?.forEach { it.setWritable(true, false) }
            dir.deleteRecursively()
        }
    }
}
