/*
 * Adapters between a Deferred and the future and task types. FutureCallable feeds a Completer once
 * a Deferred completes. DeferredCompletion completes a CompletableDeferred once a task finishes.
 * asListenableFuture and pipeTo create them.
 */
package app.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import resolve.Completer
import resolve.Resolver
import tasks.CompletionListener
import tasks.ResultTask
import tasks.TaskHandle

/** Completes a future from [task]: its value, failure or cancellation. [kind] 13 is the only kind. */
class FutureCallable(private val operation: String, private val task: Deferred<*>, @JvmField val kind: Int) : Resolver {

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun dispatch(completer: Completer): Any? {
        // The handler runs once the Deferred is done. A null cause means it completed normally, so
        // getCompleted returns its value without throwing.
        task.invokeOnCompletion { cause ->
            when (cause) {
                null -> completer.set(task.getCompleted())
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(cause)
            }
        }
        return operation
    }
}

/** Completes [deferred] from the finished [source] task. [kind] 2 is the only kind. */
class DeferredCompletion(private val deferred: Deferred<*>, @JvmField val kind: Int, private val source: ResultTask) : CompletionListener {

    override fun onComplete(task: TaskHandle) {
        // The cast throws ClassCastException unless the destination is a CompletableDeferred.
        @Suppress("UNCHECKED_CAST")
        val destination = deferred as CompletableDeferred<Any?>
        if (source.isSuccessful()) {
            destination.complete(source.getResult())
        } else {
            // A task that failed without an error still completes the Deferred, with a
            // CancellationException, so the Deferred does not stay incomplete.
            destination.completeExceptionally(source.getError() ?: CancellationException("Task failed without an error"))
        }
    }
}
