/*
 * Acts as a two-argument function reference to Semaphores.createSegment. Invoking it builds a new
 * SemaphoreSegment at the given index, linked to prev, with 0 passed as the third argument.
 * INSTANCE is one shared reference, so callers need not create their own.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package coroutines.segments

import kotlin.jvm.internal.FunctionReferenceImpl

// Reference to createSegment: builds the segment that follows prev.
class SegmentFactoryFunction(
    arity: Int,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
) : FunctionReferenceImpl(arity, owner, name, signature, flags), (Long, SemaphoreSegment?) -> SemaphoreSegment {
    override fun invoke(index: Long, prev: SemaphoreSegment?): SemaphoreSegment {
        return SemaphoreSegment(index, prev, 0)
    }

    companion object {
        @JvmField
        val INSTANCE = SegmentFactoryFunction(2, Semaphores::class.java, "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1)
    }
}
