package pipe

import java.util.ArrayDeque

/**
 * Keeps the latest settled camera frames. With an [owner], the collector owns the frames and
 * closes those it evicts; without one, evicted frames are left to whoever else holds them.
 */
class FrameCollector(owner: Any?) {
    @JvmField val buffer = FrameBuffer(owner)
}

/** The [frames], newest first, the [lock] that guards them and their [owner]. */
class FrameBuffer(@JvmField val owner: Any?) {
    @JvmField val frames = ArrayDeque<Any?>()
    @JvmField val lock = Any()

    fun pollOldest(): Any? = frames.pollLast()
}
