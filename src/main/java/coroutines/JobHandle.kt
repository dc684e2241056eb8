package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A coroutine [job] seen from callback code. */
class JobHandle(@JvmField val job: Job) {
    /** Calls [handler] with the job's completion cause once it completes: null after success. */
    fun onCompletion(handler: (Throwable?) -> Any?) {
        job.invokeOnCompletion { handler(it) }
    }
}

object Launcher {
    /**
     * Launches [block] in [scope]. [defaults] marks the arguments left at their defaults (3: the
     * context and the start); a null context is the empty one.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block)
}
