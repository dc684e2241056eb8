/*
 * Translates camera2's 10-bit dynamic range profile constants into the app's DynamicRangeProfile
 * values.
 */
package dynamicrange

import android.hardware.camera2.params.DynamicRangeProfiles
import cameracore.DynamicRangeProfile

/**
 * All four Dolby Vision 10-bit constants map to DOLBY_VISION_10_BIT, so seven keys share four
 * values. A constant that is not listed, such as STANDARD, gets null from get.
 */
object TenBitProfileMap {
    /** camera2's 10-bit DynamicRangeProfiles constants to the profile they record in. */
    @JvmField
    val profiles: Map<Long, DynamicRangeProfile> = mapOf(
        DynamicRangeProfiles.HLG10 to DynamicRangeProfile.HLG_10_BIT,
        DynamicRangeProfiles.HDR10 to DynamicRangeProfile.HDR10_10_BIT,
        DynamicRangeProfiles.HDR10_PLUS to DynamicRangeProfile.HDR10_PLUS_10_BIT,
        DynamicRangeProfiles.DOLBY_VISION_10B_HDR_REF to DynamicRangeProfile.DOLBY_VISION_10_BIT,
        DynamicRangeProfiles.DOLBY_VISION_10B_HDR_REF_PO to DynamicRangeProfile.DOLBY_VISION_10_BIT,
        DynamicRangeProfiles.DOLBY_VISION_10B_HDR_OEM to DynamicRangeProfile.DOLBY_VISION_10_BIT,
        DynamicRangeProfiles.DOLBY_VISION_10B_HDR_OEM_PO to DynamicRangeProfile.DOLBY_VISION_10_BIT,
    )
}
