package camera2

import android.hardware.camera2.CameraCharacteristics
import cameracompat.CameraMetadata

/** Camera metadata read from the camera2 [characteristics]. */
class CameraMetadataImpl(@JvmField val characteristics: CameraCharacteristics) : CameraMetadata {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}
