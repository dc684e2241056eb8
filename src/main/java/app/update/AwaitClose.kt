/*
 * Suspends a producer until its channel is closed, then runs block; it must run in the producer's
 * own Job, and the finally also runs block on cancellation.
 */
package app.update

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun ProducerScope<*>.awaitClose2(block: () -> Unit) {
    check(kotlin.coroutines.coroutineContext[Job] === this) {
        "awaitClose() can only be invoked from the producer context"
    }

    try {
        suspendCancellableCoroutine<Unit> { continuation ->
            invokeOnClose { continuation.resume(Unit) }
        }
    } finally {
        block()
    }
}
