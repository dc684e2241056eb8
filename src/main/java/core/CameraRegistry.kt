package core

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import resolve.Completer
import util.FutureFactory

/** The cameras in use, by id, and those being released while the runtime shuts down. */
class CameraRegistry {
    @JvmField val lock = Any()
    @JvmField val cameras = LinkedHashMap<String, CameraHandle>()
    @JvmField val releasingCameras = HashSet<CameraHandle>()
    @JvmField var deinitFuture: ListenableFuture<*>? = null
    @JvmField var deinitCompleter: Completer? = null
}

/** A camera device held by the registry; [release] closes it on [executor]. */
class CameraHandle(@JvmField val device: AutoCloseable, private val executor: Executor) {

    /** Returns a future that completes once the device is closed. */
    fun release(): ListenableFuture<Any?> = FutureFactory.create { completer ->
        executor.execute {
            try {
                device.close()
                completer.set(null)
            } catch (e: Exception) {
                completer.setException(e)
            }
        }
        "Release camera $device"
    }
}
