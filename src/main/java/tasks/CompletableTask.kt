package tasks

/** A task that completes once, with a result or an error. */
interface ResultTask : TaskHandle {
    fun getResult(): Any?
}

/** The task and its completion source: [setResult] sets the result, [setException] the error. */
class CompletableTask : ResultTask {
    private val lock = Any()
    private val listeners = ArrayList<CompletionListener>()
    private var complete = false
    private var result: Any? = null
    private var error: Exception? = null

    override fun isSuccessful() = synchronized(lock) { complete && error == null }

    override fun getError() = synchronized(lock) { error }

    override fun getResult() = synchronized(lock) { result }

    /** Calls [listener] once the task completes, at once when it already has. */
    fun addCompletionListener(listener: CompletionListener): CompletableTask {
        val done = synchronized(lock) {
            if (!complete) listeners.add(listener)
            complete
        }
        if (done) listener.onComplete(this)
        return this
    }

    fun setResult(value: Any?) = finish(value, null)

    fun setException(failure: Exception) = finish(null, failure)

    /** Only the first completion counts. */
    private fun finish(value: Any?, failure: Exception?): Boolean {
        val toNotify = synchronized(lock) {
            if (complete) return false
            complete = true
            result = value
            error = failure
            listeners.toList().also { listeners.clear() }
        }
        toNotify.forEach { it.onComplete(this) }
        return true
    }
}
