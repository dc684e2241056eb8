package capture

import android.hardware.camera2.CameraCaptureSession

/** Forwards capture events to [callback]. */
class CaptureCallbackWrapper(@JvmField val callback: CameraCaptureSession.CaptureCallback)
