package resolve

import com.google.common.util.concurrent.SettableFuture

/** Completes a future once it is handed a [Completer]; returns a label that describes the future. */
fun interface Resolver {
    fun dispatch(completer: Completer): Any?
}

/** Completes [future], once: with a value, a failure or a cancellation. */
class Completer(@JvmField val future: SettableFuture<Any?>) {
    fun set(value: Any?): Boolean = future.set(value)
    fun setException(error: Throwable): Boolean = future.setException(error)
    fun setCancelled(): Boolean = future.cancel(false)
}
