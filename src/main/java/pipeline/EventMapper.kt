package pipeline

import cameracompat.CameraEvent

object EventMapper {
    /** Maps a camera device error to the camera state error it causes. */
    @JvmStatic
    fun map(event: CameraEvent): String = when (event.error) {
        1 -> "ERROR_CAMERA_IN_USE"
        2 -> "ERROR_MAX_CAMERAS_IN_USE"
        3 -> "ERROR_CAMERA_DISABLED"
        else -> "ERROR_CAMERA_FATAL_ERROR"
    }
}
