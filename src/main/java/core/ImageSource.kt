package core

import app.callback.FrameImage

/** A camera image reader, as the camera pipeline hands it to its listeners. */
fun interface ImageSource {
    fun acquireLatestImage(): FrameImage?
}

/** Told when [ImageSource] has a new image. */
fun interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageSource)
}
