package app.update

import kotlin.reflect.KClass

/** Hands work on to [implementation]; the last delegate of a chain is its own implementation. */
open class Delegate(implementation: Delegate? = null) {
    val implementation: Delegate = implementation ?: this
}

/** A delegate that holds the instances it serves, by type. */
class DelegateHolder(private val instances: Map<KClass<*>, Any>) : Delegate() {
    fun resolve(type: KClass<*>): Any? = instances[type]
}
