package common

import java.util.concurrent.CancellationException
import resolve.Completer

/**
 * Function whose [kind] selects the work: 11 completes the [target] completer from a job's
 * completion cause (none: success; a cancellation: cancelled; else failed), any other kind
 * forwards to the [target] function.
 */
class IndexedFunction(@JvmField val kind: Int, @JvmField val target: Any?) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? = when (kind) {
        11 -> {
            val completer = target as Completer
            when (value) {
                null -> completer.set(Unit)
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(value as Throwable)
            }
            Unit
        }
        else -> (target as (Any?) -> Any?).invoke(value)
    }
}
