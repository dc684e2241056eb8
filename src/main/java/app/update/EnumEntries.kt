package app.update

import java.io.Serializable
import kotlin.enums.EnumEntries

/**
 * Wraps the given array as EnumEntries in the same order.
 */
fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)

/** The entries of an enum, over the array of its constants. */
@Suppress("SEALED_INHERITOR_IN_DIFFERENT_PACKAGE", "SEALED_INHERITOR_IN_DIFFERENT_MODULE")
internal class EnumEntriesList<E : Enum<E>>(private val entries: Array<E>) : EnumEntries<E>, AbstractList<E>(), Serializable {
    override val size: Int get() = entries.size

    override fun get(index: Int): E = entries[index]
}
