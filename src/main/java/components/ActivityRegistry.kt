/*
 * Routes an activity result by request code to the callback registered under its key. Without a
 * live callback whose key was launched, it holds the result for later.
 */
package components

import android.app.Instrumentation
import android.content.Intent
import results.ResultCallback
import results.ResultRegistry

/** The activity's result registry; results are delivered as Instrumentation.ActivityResult. */
class ActivityRegistry : ResultRegistry {
    override val keysByRequestCode = HashMap<Int, String>()
    override val callbacksByKey = HashMap<String, ResultRegistry.Entry>()
    override val pendingResults = HashMap<String, Any?>()
    override val parsedResults = HashMap<String, Any?>()
    override val launchedKeys = HashSet<String>()

    /**
     * Returns false only when no key is mapped to requestCode. Otherwise it returns true, whether
     * the result went to the callback or was stored.
     */
    override fun deliverResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = keysByRequestCode[requestCode] ?: return false
        val result = Instrumentation.ActivityResult(resultCode, data)
        @Suppress("UNCHECKED_CAST")
        val callback = callbacksByKey[key]?.callback as ResultCallback<Any?>?
        // With no live callback, or none launched, the result waits in pendingResults.
        if (callback != null && launchedKeys.remove(key)) {
            callback.onResult(result)
        } else {
            // A newly stored raw result replaces any earlier parsed one for the key. For example,
            // with code 5 mapped to "k" but "k" not launched, only the new result stays.
            parsedResults.remove(key)
            pendingResults[key] = result
        }
        return true
    }
}
