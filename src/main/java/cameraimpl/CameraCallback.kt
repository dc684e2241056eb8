package cameraimpl

/** Takes a mapped camera event; [variant] tells the dispatching task apart. */
fun interface CameraCallback {
    fun dispatch(event: Any?, variant: Int)
}

/** A parsed activity result. */
class ResultEntry(@JvmField val value: Any?)
