// Stand-in for parts of Firebase Messaging and its transport (an outside library no registry here
// serves): the drop-metrics builder and row reader, the wakeful-intent holder and a task holder.
package com.google.firebase.messaging

import android.content.Intent
import android.database.Cursor
import eventstore.EventStore
import metrics.DropMetrics
import tasks.CompletableTask

/** Builds DropMetrics: the time window, the per-source drops, global metrics and the namespace. */
class DropMetricsBuilder {
    @JvmField var window: Any? = null
    @JvmField var logSourceMetrics: MutableList<Any?> = ArrayList()
    @JvmField var globalMetrics: Any? = null
    @JvmField var appNamespace: String = ""
}

/**
 * Kind 4 reads log_event_dropped rows (log_source, reason, events_dropped_count) into [bySource]
 * and builds the DropMetrics, over the window from the last metrics upload to now.
 */
class DropMetricsReader(
    private val eventStore: EventStore,
    private val bySource: MutableMap<Any?, Any?>,
    private val builder: DropMetricsBuilder,
    @JvmField val kind: Int,
) : (Cursor) -> Any? {

    override fun invoke(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val drops = bySource.getOrPut(cursor.getString(0)) { ArrayList<Pair<Int, Long>>() } as MutableList<Pair<Int, Long>>
            drops.add(cursor.getInt(1) to cursor.getLong(2))
        }
        bySource.forEach { (source, drops) -> builder.logSourceMetrics.add(source to drops) }
        val lastUpload = eventStore.openDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        builder.window = lastUpload to eventStore.clock.now()
        return DropMetrics(builder.window, builder.logSourceMetrics, builder.globalMetrics, builder.appNamespace)
    }
}

/** Holds the intents whose wakeful work is running; [complete] completes one. */
object WakefulIntents {
    @JvmField val completed = ArrayList<Intent>()

    @JvmStatic fun complete(intent: Intent) {
        synchronized(completed) { completed.add(intent) }
    }
}

/** Holds the [task] that a finished operation completes. */
class TaskHolder {
    @JvmField val task = CompletableTask()
}
