package functions

/** Maps a value to nothing. */
fun interface VoidMapper {
    fun map(value: Any?): Void?
}
