/*
 * Runs a scope coroutine's block at once on the current thread and turns the outcome into a value,
 * COROUTINE_SUSPENDED, or a thrown exception, completing the coroutine when the block does not
 * suspend.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.update

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.BaseContinuationImpl

internal fun runUndispatched(
    coroutine: ScopeCoroutine<*>,
    alwaysRethrow: Boolean,
    receiver: ScopeCoroutine<*>,
    block: suspend (ScopeCoroutine<*>) -> Any?,
): Any? {
    val result = try {
        // A block that is a BaseContinuationImpl is invoked directly with the coroutine as its
        // continuation; other blocks go through startUndispatched.
        if (block is BaseContinuationImpl) {
            @Suppress("UNCHECKED_CAST")
            (block as Function2<ScopeCoroutine<*>, ScopeCoroutine<*>, Any?>).invoke(receiver, coroutine)
        } else {
            startUndispatched(block, receiver, coroutine)
        }
    } catch (e: DispatchException) {
        // A dispatch failure completes the coroutine with its cause and rethrows that cause, while
        // other throwables become an exceptional result.
        val cause = e.cause
        coroutine.makeCompleting(CompletedExceptionally(cause))
        throw cause
    } catch (th: Throwable) {
        CompletedExceptionally(th)
    }
    if (result === COROUTINE_SUSPENDED) {
        return result
    }
    val state = coroutine.makeCompletingOnce(result)
    // While children are still running, the caller gets COROUTINE_SUSPENDED.
    return if (state === COMPLETING_WAITING_CHILDREN) {
        COROUTINE_SUSPENDED
    } else {
        coroutine.afterCompletionUndispatched()
        if (state !is CompletedExceptionally) {
            state.unboxState()
        } else if (alwaysRethrow || ((state.cause as? TimeoutCancellationException)?.coroutine !== coroutine)) {
            throw state.cause
        } else if (result is CompletedExceptionally) {
            throw result.cause
        } else {
            result
        }
    }
}
