package app.update

import kotlin.enums.EnumEntries

/**
 * Wraps the given array as EnumEntries in the same order.
 */
fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
