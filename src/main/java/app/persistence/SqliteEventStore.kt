package app.persistence

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.firebase.transport.LogSourceMetrics
import com.google.android.datatransport.runtime.firebase.transport.TimeWindow
import com.google.android.datatransport.runtime.time.Clock

/** The store of pending transport events. */
interface EventStore

/** The store of client-health metrics (dropped-event counters). */
interface MetricsStore

/** eventCleanUpAge: how old, in ms, an event may get before cleanup deletes it. */
class EventStoreConfig(val eventCleanUpAge: Long)

/**
 * The transport event store on SQLite that CallbackAdapter's maintenance kinds run on: events per
 * transport context, dropped-event counters and the last metrics upload time.
 */
class SqliteEventStore(context: Context, name: String?, val clock: Clock, val config: EventStoreConfig) :
    SQLiteOpenHelper(context, name, null, 1), EventStore, MetricsStore {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, priority INTEGER NOT NULL, extras TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.time))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun database(): SQLiteDatabase = writableDatabase

    /** Adds count to the drops recorded for this log source and reason. */
    fun recordLogEventDropped(count: Int, reason: LogEventDropped.Reason, logSource: String) {
        val db = database()
        db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf(logSource, reason.number))
        db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf(count, logSource, reason.number))
    }

    /**
     * Reads the drop rows (log_source, reason, count) into metrics, one list per log source, and
     * builds the client metrics for the window from the last upload until now.
     */
    @Suppress("UNCHECKED_CAST")
    fun loadMetrics(cursor: Cursor, metrics: HashMap<Any, Any?>, builder: ClientMetrics.Builder): ClientMetrics {
        while (cursor.moveToNext()) {
            val reason = LogEventDropped.Reason.values().firstOrNull { it.number == cursor.getInt(1) } ?: LogEventDropped.Reason.REASON_UNKNOWN
            (metrics.getOrPut(cursor.getString(0)) { ArrayList<LogEventDropped>() } as MutableList<LogEventDropped>)
                .add(LogEventDropped.newBuilder().setReason(reason).setEventsDroppedCount(cursor.getLong(2)).build())
        }
        for ((source, drops) in metrics) {
            builder.addLogSourceMetrics(LogSourceMetrics.newBuilder().setLogSource(source as String)
                .setLogEventDroppedList(drops as List<LogEventDropped>).build())
        }
        val start = DatabaseUtils.longForQuery(database(), "SELECT last_metrics_upload_ms FROM global_log_event_state", null)
        return builder.setWindow(TimeWindow.newBuilder().setStartMs(start).setEndMs(clock.time).build()).build()
    }

    companion object {
        /** Hands the cursor to fn and closes it afterwards. */
        @JvmStatic
        fun tryWithCursor(cursor: Cursor, fn: (Cursor) -> Any?): Any? = cursor.use(fn)
    }
}
