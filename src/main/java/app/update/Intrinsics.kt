/*
 * Helpers that start a suspend lambda on the caller's thread without going through a dispatcher;
 * the file-level suppression lets them reach internal coroutine library members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.update

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal fun Continuation<Any?>.intercepted(): Continuation<Any?> =
    (this as? ContinuationImpl)?.intercepted() ?: this

internal fun <R> startUndispatched(
    block: suspend (R) -> Any?,
    receiver: R,
    completion: Continuation<*>,
): Any? {
    val context = completion.context
    val continuation: Continuation<Any?>
    if (context === EmptyCoroutineContext) {
        continuation = RestrictedContinuation(completion as Continuation<Any?>)
        if (completion.context !== EmptyCoroutineContext) {
            throw IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext")
        }
    } else {
        continuation = ContextContinuation(completion as Continuation<Any?>, context)
    }
    // Invoking the lambda as a plain two-argument function runs it immediately, and it returns
    // either its value or COROUTINE_SUSPENDED.
    @Suppress("UNCHECKED_CAST")
    return (block as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, continuation)
}
