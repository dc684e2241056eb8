package app.callback

/** A camera image from an [core.ImageSource]; [info] describes its capture. */
interface FrameImage {
    fun info(): Any?
    fun close()
}

/** Receives payloads. */
fun interface PayloadSink {
    fun deliver(obj: Payload)
}

class Payload(@JvmField val data: Any?)
