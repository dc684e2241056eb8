package app.callback

import android.content.Context
import android.os.HandlerThread
import android.view.OrientationEventListener
import android.view.Surface
import core.CameraRegistry
import java.util.concurrent.Executor

/** The camera runtime: its cameras, the executor it completes on, its worker thread and rotation monitor. */
class CameraRuntime(
    @JvmField val cameraRegistry: CameraRegistry,
    @JvmField val executor: Executor,
    @JvmField val backgroundWorker: BackgroundWorker,
    @JvmField val rotationMonitor: LazyValue,
)

/** The runtime's background thread. */
class BackgroundWorker(@JvmField val thread: HandlerThread) {
    fun stop() {
        thread.quitSafely()
    }
}

/** A value made by [create] on first use. */
class LazyValue(create: () -> Any?) {
    private val lazy = lazy(create)

    fun isInitialized() = lazy.isInitialized()

    fun getValue(): Any? = lazy.value
}

/** Tells [callbacks] (each with its executor) of display rotation changes seen by [listener]. */
class RotationMonitor(context: Context) {
    @JvmField val lock = Any()
    @JvmField val callbacks = LinkedHashMap<(Int) -> Unit, Executor>()
    @JvmField var lastRotation = -1

    @JvmField val listener: OrientationEventListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            val rotation = when (orientation) {
                in 45..134 -> Surface.ROTATION_270
                in 135..224 -> Surface.ROTATION_180
                in 225..314 -> Surface.ROTATION_90
                else -> Surface.ROTATION_0
            }
            val toNotify = synchronized(lock) {
                if (rotation == lastRotation) return
                lastRotation = rotation
                callbacks.toList()
            }
            toNotify.forEach { (callback, executor) -> executor.execute { callback(rotation) } }
        }
    }
}
