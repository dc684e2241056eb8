package tasks

/** A task that completes with a result or an error. */
interface TaskHandle {
    fun isSuccessful(): Boolean
    fun getError(): Exception?
}

/** Told when a task completes. */
fun interface CompletionListener {
    fun onComplete(task: TaskHandle)
}

/** Continues a completed task, returning a result or the next task. */
fun interface TaskContinuation {
    fun then(task: TaskHandle): Any?
}

/** Takes a task's value. */
fun interface ValueListener {
    fun accept(obj: Any?)
}
