/*
 * Connects coroutine Deferreds with future and task callbacks in both directions. A Deferred
 * becomes a future through FutureCallable, and a finished task completes a Deferred through
 * DeferredCompletion.
 */
package app.update

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred
import tasks.CompletableTask
import tasks.ResultTask
import util.FutureFactory

/**
 * The future's value, failure or cancellation follows the Deferred's own completion.
 */
fun Deferred<*>.asListenableFuture(): ListenableFuture<*> {
    return FutureFactory.create(FutureCallable(
        operation = "Deferred.asListenableFuture",
        task = this,
        kind = 13))
}

/**
 * This throws ClassCastException unless the receiver is also a CompletableTask.
 */
fun ResultTask.pipeTo(destination: Deferred<*>) {
    (this as CompletableTask).addCompletionListener(DeferredCompletion(
        deferred = destination,
        kind = 2,
        source = this))
}
