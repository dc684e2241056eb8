package pipe

import java.util.ArrayDeque

/**
 * Keeps the latest settled camera frames. With an [owner], the collector owns the frames and
 * closes those it evicts; without one, evicted frames are left to whoever else holds them.
 */
class FrameCollector(owner: Any?) {
    @JvmField val buffer = FrameBuffer(owner)
}

/** The frames, newest first ([first]), the lock that guards them ([second]) and the owner ([third]). */
class FrameBuffer(@JvmField val third: Any?) {
    @JvmField val first = ArrayDeque<Any?>()
    @JvmField val second = Any()

    fun pollOldest(): Any? = first.pollLast()
}
