package app.update

import java.io.Serializable
import kotlin.enums.EnumEntries
import kotlin.reflect.KClass

/** Hands work on to [implementation]; the last delegate of a chain is its own implementation. */
open class Delegate(implementation: Delegate? = null) {
    val implementation: Delegate = implementation ?: this
}

/** A delegate that holds the instances it serves, by type. */
class DelegateHolder(private val instances: Map<KClass<*>, Any>) : Delegate() {
    fun resolve(type: KClass<*>): Any? = instances[type]
}

/** The one instance shared under [key]; it serves [type]. */
class SharedInstance(val key: String, val type: KClass<*>) {
    companion object {
        @JvmField
        val instances = HashMap<String, SharedInstance>()
    }
}

/** The entries of an enum, over the array of its constants. */
@Suppress("SEALED_INHERITOR_IN_DIFFERENT_PACKAGE", "SEALED_INHERITOR_IN_DIFFERENT_MODULE")
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : EnumEntries<E>, AbstractList<E>(), Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): E = entries[index]
}
