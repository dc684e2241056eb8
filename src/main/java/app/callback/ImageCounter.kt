package app.callback

import core.ImageSource

/** Acquires as many images as readers have reported available, handing each to [onImage]. */
class ImageCounter(private val onImage: (FrameImage) -> Unit) {
    @JvmField val lock = Any()
    @JvmField var pendingCount = 0

    fun process(reader: ImageSource) {
        synchronized(lock) {
            while (pendingCount > 0) {
                val image = reader.acquireLatestImage() ?: break
                pendingCount--
                onImage(image)
            }
        }
    }
}
