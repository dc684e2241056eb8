package platform.compat

import camera2.CameraMetadataImpl

import cameracore.DynamicRangeProfile

import cameraimpl.AudioProfileInfo
import cameraimpl.MediaProfilesInfo
import cameraimpl.VideoProfileInfo

import android.app.Activity
import android.hardware.camera2.CameraCharacteristics
import android.media.EncoderProfiles
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import cameracompat.CameraMetadata

import dynamicrange.TenBitProfileMap

// Helpers for framework APIs that only exist on newer API levels.
object ApiCompat {
    /** Copies the platform [EncoderProfiles] into a [MediaProfilesInfo]. */
    @JvmStatic
    fun toMediaProfiles(profiles: EncoderProfiles): MediaProfilesInfo {
        val audio = profiles.audioProfiles.map {
            AudioProfileInfo(it.codec, it.mediaType, it.bitrate, it.sampleRate,
                it.channels, it.profile)
        }
        val video = profiles.videoProfiles.map {
            VideoProfileInfo(it.codec, it.mediaType, it.bitrate, it.frameRate, it.width,
                it.height, it.profile, it.bitDepth, it.chromaSubsampling, it.hdrFormat)
        }
        return MediaProfilesInfo.create(profiles.defaultDurationSeconds,
            profiles.recommendedFileFormat, audio, video)
    }

    /** onBackInvokedDispatcher */
    @JvmStatic
    fun getBackInvokedDispatcher(activity: Activity): OnBackInvokedDispatcher =
        activity.onBackInvokedDispatcher

    /** Looks up the camera's recommended 10-bit dynamic range profile, or null if it reports none. */
    @JvmStatic
    fun findTenBitProfile(cameraMetadata: CameraMetadata): DynamicRangeProfile? {
        // The key is read only here, so callers don't touch a field that exists only on newer API
        // levels.
        val key: CameraCharacteristics.Key<Long> =
            CameraCharacteristics.REQUEST_RECOMMENDED_TEN_BIT_DYNAMIC_RANGE_PROFILE
        // Throws ClassCastException for any other CameraMetadata implementation. Returns null when
        // the camera reports no recommended profile.
        val profile = (cameraMetadata as CameraMetadataImpl).get(key)
            ?: return null
        // A reported value with no entry in the map also yields null.
        return TenBitProfileMap.profiles[profile]
    }

    /**
     * Both arguments are typed Any so callers can hold them without naming classes that older API
     * levels lack.
     */
    @JvmStatic
    fun registerBackCallback(dispatcher: Any, callback: Any) {
        (dispatcher as OnBackInvokedDispatcher).registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback as OnBackInvokedCallback)
    }

    /**
     * Pass the same callback instance that was registered.
     */
    @JvmStatic
    fun unregisterBackCallback(dispatcher: Any, callback: Any) {
        (dispatcher as OnBackInvokedDispatcher).unregisterOnBackInvokedCallback(
            callback as OnBackInvokedCallback)
    }
}
