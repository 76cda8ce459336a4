/*
 * Runs WorkConstraintsTracker with one fake charging constraint and checks which state changes
 * reach the listener. Charging reports false at first and watches nothing in the system, so the
 * test drives it only by setting tracker.state. ChargingController turns each value into met or
 * not met. The executor runs tasks at once and collection uses Dispatchers.Unconfined, so updates
 * arrive without waiting on another thread.
 */
package app.tracking

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Constraints
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConstraintsTrackingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * readSystemState supplies the first value, false, and the empty start and stop hooks leave
     * every change to the test.
     */
    private class Charging(context: Context) : ConstraintTracker<Boolean>(context, WorkManagerTaskExecutor { it.run() }) {
        override fun readSystemState() = false
        override fun startTracking() {}
        override fun stopTracking() {}
    }

    private class ChargingController(tracker: Charging) : ConstraintController<Boolean>(tracker) {
        /**
         * The same reason value, 7, must come back inside ConstraintsNotMet in the expected list.
         */
        override val reason = 7
        override fun hasConstraint(workSpec: WorkSpec) = workSpec.constraints.requiresCharging()
        /**
         * Work is held back while not charging, so false counts as constrained.
         */
        override fun isConstrained(value: Boolean) = !value
    }

    private fun spec(charging: Boolean) = OneTimeWorkRequest.Builder(ListenableWorker::class.java)
        .setConstraints(Constraints.Builder().setRequiresCharging(charging).build()).build().workSpec

    @Test
    fun changesReachTheListenerOnceUntilCancelled() {
        val tracker = Charging(context)
        val seen = ArrayList<ConstraintsState>()
        val listener = OnConstraintsStateChangedListener { _, state -> seen.add(state) }
        val job = WorkConstraintsTracker(listOf(ChargingController(tracker))).trackConstraints(spec(true), Dispatchers.Unconfined, listener)
        tracker.state = true
        // The initial false gives ConstraintsNotMet(7) and the first true gives ConstraintsMet;
        // the repeated true must add nothing.
        tracker.state = true
        shadowOf(Looper.getMainLooper()).idle()
        // After cancel, the change back to false must not reach the listener, so the list ends at
        // ConstraintsMet.
        job.cancel()
        tracker.state = false
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ConstraintsState.ConstraintsNotMet(7), ConstraintsState.ConstraintsMet), seen)
    }
}
