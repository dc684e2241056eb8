package util

import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

object ExecutorSource {
    /** Runs each task at once on the thread that hands it in. */
    @JvmStatic
    fun defaultExecutor(): Executor = MoreExecutors.directExecutor()
}
