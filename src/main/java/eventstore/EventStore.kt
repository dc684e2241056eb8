package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

/**
 * The transport's SQLite store of queued events, of the counts of events dropped and of when
 * drop metrics were last uploaded. A null [name] keeps the database in memory.
 */
class EventStore(context: Context, name: String?, @JvmField val clock: Clock, @JvmField val config: Config) {

    fun interface Clock {
        fun now(): Long
    }

    /** Events older than [eventTtlMs] are dropped. */
    class Config(@JvmField val eventTtlMs: Long)

    private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            SCHEMA.forEach { db.execSQL(it) }
            db.execSQL("INSERT INTO global_log_event_state (last_metrics_upload_ms) VALUES (?)", arrayOf<Any>(clock.now()))
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun openDatabase(): SQLiteDatabase = helper.writableDatabase

    /** Adds [count] to the events dropped for [reason] from [logSource]. */
    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        openDatabase().execSQL(
            "INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?) " +
                "ON CONFLICT (log_source, reason) DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.number, count))
    }

    companion object {
        private val SCHEMA = arrayOf(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)",
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
            "CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)",
        )

        /** Reads [cursor] with [rowReader] and closes it. */
        @JvmStatic
        fun <T> queryCursor(cursor: Cursor, rowReader: (Cursor) -> T): T = cursor.use(rowReader)
    }
}
