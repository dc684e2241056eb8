package futures

import com.google.common.util.concurrent.ListenableFuture

/** Maps a value to a future of the mapped value. */
fun interface AsyncMapper {
    fun apply(obj: Any?): ListenableFuture<*>
}
