package processing

import resolve.Completer

/** A future whose value is set from outside through [completer]. */
class SettableFutureHolder {
    @JvmField var completer: Completer? = null
}

/** A surface handed to a consumer; [closeCompleter] completes its close future. */
class SurfaceOutput {
    @JvmField var closeCompleter: Completer? = null
}
