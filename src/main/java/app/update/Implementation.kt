package app.update

import kotlin.reflect.KClass

/**
 * Resolves [type] on the given delegate, following its implementation chain.
 */
fun resolveDelegate(delegate: Delegate, type: KClass<*>): Any? {
    if (delegate is DelegateHolder) {
        return delegate.resolve(type)
    }
    // An implementation that is the delegate itself ends the chain instead of recursing forever.
    if (delegate !== delegate.implementation) {
        return resolveDelegate(delegate.implementation, type)
    }
    return null
}
