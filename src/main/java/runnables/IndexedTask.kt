package runnables

import core.CameraRegistry
import resolve.Completer

/**
 * Runnable whose [kind] selects the work:
 *
 *   kind 5:  completes the runtime shutdown through the [second] completer
 *   other:   (12) the camera [second] has been released: it leaves the [first] registry's
 *            releasingCameras, and the last one to leave completes the registry's deinit
 */
class IndexedTask(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {

    override fun run() {
        when (kind) {
            5 -> (second as Completer).set(null)
            else -> {
                val registry = first as CameraRegistry
                synchronized(registry.lock) {
                    registry.releasingCameras.remove(second)
                    if (registry.releasingCameras.isEmpty()) {
                        registry.deinitCompleter?.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
            }
        }
    }
}
