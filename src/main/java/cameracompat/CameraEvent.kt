package cameracompat

/** A camera device error: [error] is one of camera2's CameraDevice.StateCallback ERROR_* codes. */
class CameraEvent(@JvmField val cameraId: String, @JvmField val error: Int)

/** A camera's static metadata. */
interface CameraMetadata
