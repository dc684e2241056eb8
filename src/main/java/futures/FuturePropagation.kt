/*
 * Ties a Completer to another future's outcome, mirroring its value, failure or cancellation, with
 * optional reverse cancellation.
 */
package futures

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import resolve.Completer

object FuturePropagation {
    /**
     * Completes [completer] with the outcome of [input] once it is done. With
     * [propagateCancellation], cancelling the completer's future also cancels [input].
     */
    @JvmStatic
    fun propagate(propagateCancellation: Boolean, input: ListenableFuture<*>, completer: Completer, executor: Executor) {
        input.addListener({
            try {
                // The listener runs only after input is done, so getDone does not block.
                completer.set(Futures.getDone(input))
            } catch (e: ExecutionException) {
                // The completer receives the underlying cause rather than the ExecutionException
                // wrapper.
                completer.setException(e.cause ?: e)
            } catch (e: CancellationException) {
                completer.setCancelled()
            }
        }, executor)
        if (propagateCancellation) {
            // Passing true lets input interrupt a running task. A completer that finishes normally
            // leaves input untouched.
            completer.future.addListener({ if (completer.future.isCancelled) input.cancel(true) }, executor)
        }
    }
}
