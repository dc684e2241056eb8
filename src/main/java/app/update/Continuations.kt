package app.update

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Hands the result to [completion], under [context]. */
internal open class ContextContinuation(
    private val completion: Continuation<Any?>,
    override val context: CoroutineContext,
) : Continuation<Any?> {
    override fun resumeWith(result: Result<Any?>) = completion.resumeWith(result)
}

/** A continuation for restricted suspension: hands the result to [completion] under the empty context. */
internal class RestrictedContinuation(completion: Continuation<Any?>) :
    ContextContinuation(completion, EmptyCoroutineContext)

/** The fold operation that adds an element to an accumulated context; kind 8 is the only one. */
class ContextCombiner(@JvmField val kind: Int) : (CoroutineContext, CoroutineContext.Element) -> CoroutineContext {
    override fun invoke(acc: CoroutineContext, element: CoroutineContext.Element): CoroutineContext = acc + element
}
