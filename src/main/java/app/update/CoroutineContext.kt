package app.update

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Returns a context element associated with the given key or `null` if there is no such element. */
fun CoroutineContext.Element.getElement(key: CoroutineContext.Key<*>): CoroutineContext.Element? =
    if (this.key == key) this else null

/** Returns an empty context if this element has the given [key], otherwise this element. */
fun CoroutineContext.Element.minusElement(key: CoroutineContext.Key<*>): CoroutineContext =
    if (this.key == key) EmptyCoroutineContext else this

/** Adds this element into a context. */
fun CoroutineContext.Element.plusContext(context: CoroutineContext): CoroutineContext =
    if (context == EmptyCoroutineContext) this else
        context.fold(this, ContextCombiner(8))
