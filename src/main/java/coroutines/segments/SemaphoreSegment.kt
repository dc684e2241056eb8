package coroutines.segments

/** One segment of a semaphore's waiter queue: the [id]th, after [prev]; [pointers] count its users. */
class SemaphoreSegment(@JvmField val id: Long, @JvmField var prev: SemaphoreSegment?, @JvmField var pointers: Int)

object Semaphores {
    @JvmStatic
    fun createSegment(id: Long, prev: SemaphoreSegment?) = SemaphoreSegment(id, prev, 0)
}
