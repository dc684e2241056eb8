package pipe

import android.hardware.camera2.CameraManager
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import resolve.Completer

/** Which cameras the device has, fetched in [scope]. */
class CameraPresence(@JvmField val scope: CoroutineScope, @JvmField val cameraManager: CameraManager)

/**
 * Completes [completer] with the ids of the cameras that [presence] finds, or with the failure.
 * [completion] is the continuation of a resumed copy; a new block takes null.
 */
class FetchDataBlock(
    private val presence: CameraPresence,
    private val completer: Completer,
    private val completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            completer.set(presence.cameraManager.cameraIdList.toList())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
