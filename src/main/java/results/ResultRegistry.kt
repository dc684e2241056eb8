package results

import android.content.Intent

/**
 * The activity-result callbacks by key, and the results that wait for a callback: a key is
 * launched until its result is delivered, once.
 */
interface ResultRegistry {
    val keysByRequestCode: MutableMap<Int, String>
    val callbacksByKey: MutableMap<String, Entry>
    val pendingResults: MutableMap<String, Any?>
    val parsedResults: MutableMap<String, Any?>
    val launchedKeys: MutableSet<String>

    /** Delivers an activity result; false for an unknown request code. */
    fun deliverResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    /** A registered key's [callback]; null while its owner is stopped. */
    class Entry(@JvmField val callback: ResultCallback<*>?)
}

fun interface ResultCallback<T> {
    fun onResult(result: T)
}
