package futures

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

object DoneFutures {
    /** An already completed future with no value. */
    @JvmField
    val EMPTY: ListenableFuture<Any?> = Futures.immediateFuture(null)
}
