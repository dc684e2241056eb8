package util

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import resolve.Completer
import resolve.Resolver

object FutureFactory {
    /** A future that [resolver] completes through the completer it is handed; a resolver that throws fails it. */
    @JvmStatic
    fun create(resolver: Resolver): ListenableFuture<Any?> {
        val future = SettableFuture.create<Any?>()
        try {
            resolver.dispatch(Completer(future))
        } catch (e: Exception) {
            future.setException(e)
        }
        return future
    }
}
