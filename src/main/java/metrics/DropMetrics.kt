package metrics

/**
 * The events dropped in a time [window]: per log source, the count for each reason; with the
 * store's [globalMetrics] and the app's namespace.
 */
class DropMetrics(
    @JvmField val window: Any?,
    @JvmField val logSourceMetrics: List<Any?>,
    @JvmField val globalMetrics: Any?,
    @JvmField val appNamespace: String,
)

/** Why events were dropped; [number] is the value stored in log_event_dropped.reason. */
enum class DropReason(@JvmField val number: Int) {
    MESSAGE_TOO_OLD(1),
}
