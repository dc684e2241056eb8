package guard

/** Work on the event store's database, run inside its own transaction. */
fun interface GuardedTask {
    fun runDatabaseTask(): Any?
}
