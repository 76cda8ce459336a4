/*
 * Exercises roles reached through CallbackAdapter, SerialRunner and DispatchRunnable against a
 * real SqliteEventStore and Robolectric views. The store reads the mutable field now as its clock,
 * so a test can move time before a call. Rows are inserted with raw SQL through store.database()
 * and read back with single-value queries through count. Other tests cover serial task order, a
 * worker asked to retry, child drawing in MaskableFrameLayout and a bottom sheet drag handle's
 * accessibility action.
 */
package app.core

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import app.exec.SerialRunner
import app.persistence.EventStoreConfig
import app.persistence.SqliteEventStore
import app.scheduling.Uploader
import app.util.ValueHolder
import app.workutils.ConstraintTrackingWorker
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.carousel.MaskableFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRolesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var now = 10_000L
    /**
     * The lambda reads now on every call, so changing the field changes the time the store sees.
     * The store is given EventStoreConfig(3_000L), and with now at 10_000 the first test expects
     * rows stamped before 7_000 to be dropped as too old.
     */
    private val store = SqliteEventStore(context, null, { now }, EventStoreConfig(3_000L))

    /**
     * Inserts an event row with only context id, transport name and timestamp set; the values are
     * bound as arguments, not spliced into the SQL.
     */
    private fun event(contextId: Int, transport: String, timestamp: Long) =
        store.database().execSQL("INSERT INTO events (context_id, transport_name, timestamp_ms) VALUES (?, ?, ?)", arrayOf(contextId, transport, timestamp))

    /**
     * Reads column 0 of the first row as a Long, for COUNT(*) or single-row lookups; use closes
     * the cursor.
     */
    private fun count(sql: String) = store.database().rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }

    @Test
    fun expiredEventsAreDeletedAndCountedAsTooOld() {
        // With now at 10_000, the rows at 6_999 and 5_000 fall before 7_000 and are expected to
        // go, while 7_000 itself stays, which pins the boundary.
        event(1, "cct", 6_999)
        event(1, "cct", 5_000)
        event(1, "cct", 7_000)
        // execute returns 2, the number of rows removed, and the drops are recorded under source
        // cct with reason MESSAGE_TOO_OLD.
        assertEquals(2, CallbackAdapter(store, 23).execute())
        assertEquals(1L, count("SELECT COUNT(*) FROM events"))
        assertEquals(2L, count("SELECT events_dropped_count FROM log_event_dropped WHERE log_source = 'cct' AND reason = " +
            LogEventDropped.Reason.MESSAGE_TOO_OLD.number))
        // A second run finds nothing older left, so it returns 0 and adds no further drops.
        assertEquals(0, CallbackAdapter(store, 23).execute())
    }

    @Test
    fun metricsAreLoadedPerSourceThenResetWithTheUploadTime() {
        // Drops for the same source and reason add up: 3 + 2 gives the single CACHE_FULL entry of
        // 5 for source a.
        store.recordLogEventDropped(3, LogEventDropped.Reason.CACHE_FULL, "a")
        store.recordLogEventDropped(2, LogEventDropped.Reason.CACHE_FULL, "a")
        store.recordLogEventDropped(1, LogEventDropped.Reason.MESSAGE_TOO_OLD, "b")
        // The window is expected to start at 10_000, the clock value before this move, and to end
        // at 15_000.
        now = 15_000L
        val metrics = CallbackAdapter(store, 22).execute() as ClientMetrics
        val drops = metrics.logSourceMetricsList.associate { it.logSource to it.logEventDroppedList.map { d -> d.reason to d.eventsDroppedCount } }
        assertEquals(mapOf("a" to listOf(LogEventDropped.Reason.CACHE_FULL to 5L), "b" to listOf(LogEventDropped.Reason.MESSAGE_TOO_OLD to 1L)), drops)
        assertEquals(10_000L, metrics.window.startMs)
        assertEquals(15_000L, metrics.window.endMs)

        // Running Uploader through CallbackAdapter with 21 afterwards must clear every drop row
        // and store 15_000 as last_metrics_upload_ms.
        CallbackAdapter(Uploader(store), 21).execute()
        assertEquals(0L, count("SELECT COUNT(*) FROM log_event_dropped"))
        assertEquals(15_000L, count("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun onlyContextsWithEventsAreRescheduledOnce() {
        val db = store.database()
        // Two contexts are registered but only context 1 gets events, so the scheduler should be
        // called for cct alone, and only once although it has two events.
        db.execSQL("INSERT INTO transport_contexts (_id, backend_name, priority, extras) VALUES (1, 'cct', 0, NULL)")
        db.execSQL("INSERT INTO transport_contexts (_id, backend_name, priority, extras) VALUES (2, 'idle', 0, NULL)")
        event(1, "cct", 9_000)
        event(1, "cct", 9_500)
        val scheduled = ArrayList<TransportContext>()
        val scheduler = object : WorkScheduler {
            // The two-argument overload forwards to the three-argument one, so whichever overload
            // the code calls, the context is recorded.
            override fun schedule(ctx: TransportContext, attempt: Int) = schedule(ctx, attempt, false)
            override fun schedule(ctx: TransportContext, attempt: Int, force: Boolean) { scheduled.add(ctx) }
        }
        CallbackAdapter(ValueHolder(store, scheduler), 0).execute()
        assertEquals(listOf("cct"), scheduled.map { it.backendName })
    }

    @Test
    fun serialRunnerKeepsOrderAndGoesOnAfterAFailure() {
        val ran = ArrayList<Int>()
        // The executor runs each task at once on the calling thread, so an exception from a task
        // can reach the caller at execute; the empty catch lets the test go on either way.
        val runner = SerialRunner { it.run() }
        runner.execute { ran.add(1) }
        try {
            runner.execute { throw IllegalStateException("task failed") }
        } catch (expected: IllegalStateException) {
        }
        runner.execute { ran.add(3) }
        // Task 3 still runs after the failing task, and the order of the two tasks that ran is
        // kept.
        assertEquals(listOf(1, 3), ran)
    }

    @Test
    fun constraintTrackingWorkerRetriesWhenConstraintsAreUnmet() {
        val unmet = ConstraintTrackingWorker(SettableFuture.create())
        unmet.areConstraintsUnmet = true
        // With areConstraintsUnmet set, running DispatchRunnable with 16 must complete the
        // worker's own future with Result.retry, not the separate future passed in.
        DispatchRunnable(16, unmet, SettableFuture.create<ListenableWorker.Result>()).run()
        assertEquals(ListenableWorker.Result.retry(), unmet.future.get())
    }

    @Test
    fun runDrawsTheChildrenAsTheLayoutsOwnDrawDoes() {
        val layout = MaskableFrameLayout(context)
        layout.addView(View(context).apply { setBackgroundColor(Color.RED); translationX = 10f },
            FrameLayout.LayoutParams(5, 5).apply { leftMargin = 15 })
        layout.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, 50, 10)
        val bitmap = Bitmap.createBitmap(50, 10, Bitmap.Config.ARGB_8888)
        CallbackAdapter(layout, 10).run(Canvas(bitmap))
        // Pixel 16 stays transparent and pixel 26 is red, so run(Canvas) must apply the child's
        // translation just as a normal draw pass does.
        assertEquals(0, bitmap.getPixel(16, 2))
        assertEquals(Color.RED, bitmap.getPixel(26, 2))
    }

    @Test
    fun dragHandleActionHalfExpandsItsCollapsedSheet() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setTheme(com.eltarex.wallpaper.dotswallapaper.R.style.Theme_DotsWallpaper)
        // The handle acts only while an accessibility service is on.
        shadowOf(activity.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        // Setting isFitToContents to false enables the half-expanded state. With a 100 px peek
        // height, the 600 px tall sheet starts collapsed.
        val behavior = BottomSheetBehavior<FrameLayout>().apply { peekHeight = 100; isFitToContents = false }
        val handle = BottomSheetDragHandleView(activity)
        val sheet = FrameLayout(activity).apply { addView(handle) }
        activity.setContentView(CoordinatorLayout(activity).apply {
            addView(sheet, CoordinatorLayout.LayoutParams(-1, 600).apply { this.behavior = behavior })
        })
        // Idling lets the behavior lay out the sheet and settle in the collapsed state before the
        // action is performed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
        // perform returns true when the handle acted; the sheet then settles during the next
        // second of looper time.
        assertTrue(CallbackAdapter(handle, 0).perform(handle, null))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, behavior.state)
    }
}
