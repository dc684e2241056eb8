package imageinfo

import android.hardware.camera2.CaptureResult
import core.ExposureState
import core.FocusState
import core.WhiteBalanceState

/** The capture result [metadata] of one camera frame. */
class CaptureImageInfo(@JvmField val metadata: CaptureMetadata)

/** The 3A states of a capture result; a state the result lacks reads as inactive. */
class CaptureMetadata(private val result: CaptureResult) {
    fun focusState() = FocusState.entries[result.get(CaptureResult.CONTROL_AF_STATE) ?: 0]
    fun exposureState() = ExposureState.entries[result.get(CaptureResult.CONTROL_AE_STATE) ?: 0]
    fun whiteBalanceState() = WhiteBalanceState.entries[result.get(CaptureResult.CONTROL_AWB_STATE) ?: 0]
}
