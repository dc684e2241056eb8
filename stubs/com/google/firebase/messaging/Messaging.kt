// Stand-in for parts of Firebase Messaging and its transport (an outside library no registry here
// serves): the drop-metrics builder and row reader, the wakeful-intent holder and a task holder.
package com.google.firebase.messaging

import android.content.Intent
import android.database.Cursor
import eventstore.EventStore
import metrics.DropMetrics
import tasks.CompletableTask

/** Builds DropMetrics: S the time window, T the per-source drops, U global metrics, R_3 the namespace. */
class A_2 {
    @JvmField var S: Any? = null
    @JvmField var T: MutableList<Any?> = ArrayList()
    @JvmField var U: Any? = null
    @JvmField var R_3: String = ""
}

/**
 * Kind 4 reads log_event_dropped rows (log_source, reason, events_dropped_count) into [bySource]
 * and builds the DropMetrics, over the window from the last metrics upload to now.
 */
class n_2(
    private val eventStore: EventStore,
    private val bySource: MutableMap<Any?, Any?>,
    private val builder: A_2,
    @JvmField val kind: Int,
) : (Cursor) -> Any? {

    override fun invoke(cursor: Cursor): Any? {
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val drops = bySource.getOrPut(cursor.getString(0)) { ArrayList<Pair<Int, Long>>() } as MutableList<Pair<Int, Long>>
            drops.add(cursor.getInt(1) to cursor.getLong(2))
        }
        bySource.forEach { (source, drops) -> builder.T.add(source to drops) }
        val lastUpload = eventStore.openDatabase().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)
            .use { if (it.moveToFirst()) it.getLong(0) else 0L }
        builder.S = lastUpload to eventStore.clock.now()
        return DropMetrics(builder.S, builder.T, builder.U, builder.R_3)
    }
}

/** Holds the intents whose wakeful work is running; [b] completes one. */
object J_2 {
    @JvmField val completed = ArrayList<Intent>()

    @JvmStatic fun b(intent: Intent) {
        synchronized(completed) { completed.add(intent) }
    }
}

/** Holds the task [b] that a finished operation completes. */
class L_2 {
    @JvmField val b = CompletableTask()
}
