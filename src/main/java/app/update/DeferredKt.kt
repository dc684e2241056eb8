package app.update

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred
import util.FutureFactory

fun Deferred<*>.asListenableFuture(): ListenableFuture<*> {
    return FutureFactory.create(FutureCallable(
        operation = "Deferred.asListenableFuture",
        task =
            this,
        callable = 13))
}

/**
 * This throws ClassCastException unless the receiver is also an E3.o0_2.
 */
fun E3.F_2.pipeTo(destination: Deferred<*>) {
    (this as E3.o0_2).y(DeferredCompletion(
        deferred = destination,
        op =
            2,
        callback = this))
}
