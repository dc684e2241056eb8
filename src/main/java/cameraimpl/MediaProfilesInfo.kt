/*
 * Value types for a camera's recording profiles: audio and video encoder settings, grouped with a
 * default duration and a recommended file format. As data classes, they compare and hash by all
 * their fields.
 */
package cameraimpl

data class AudioProfileInfo(
    val codec: Int, val mediaType: String, val bitrate: Int, val sampleRate: Int, val channels: Int, val profile: Int,
)

data class VideoProfileInfo(
    val codec: Int, val mediaType: String, val bitrate: Int, val frameRate: Int, val width: Int, val height: Int,
    val profile: Int, val bitDepth: Int, val chromaSubsampling: Int, val hdrFormat: Int,
)

/** A camera's recording profiles. */
data class MediaProfilesInfo(
    val defaultDurationSeconds: Int,
    val recommendedFileFormat: Int,
    val audioProfiles: List<AudioProfileInfo>,
    val videoProfiles: List<VideoProfileInfo>,
) {
    companion object {
        @JvmStatic
        fun create(defaultDurationSeconds: Int, recommendedFileFormat: Int, audio: List<AudioProfileInfo>, video: List<VideoProfileInfo>) =
            MediaProfilesInfo(defaultDurationSeconds, recommendedFileFormat, audio, video)
    }
}
