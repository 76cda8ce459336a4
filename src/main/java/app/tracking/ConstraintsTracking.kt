@file:JvmName("ConstraintsTracking")

package app.tracking

import androidx.work.Logger
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.constraints.WorkConstraintsTracker
import androidx.work.impl.model.WorkSpec
import app.flow.ProxyFlow
import app.flow.TransformingCollector
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

val TAG: String = Logger.tagWithPrefix("WorkConstraintsTracker")

// Collects the combined state of all constraints that apply to the spec on the given dispatcher
// and reports every change to the listener; cancelling the returned job stops the tracking.
fun WorkConstraintsTracker.trackConstraints(
    spec: WorkSpec,
    dispatcher: CoroutineDispatcher,
    listener: OnConstraintsStateChangedListener
): Job {
    // The launched coroutine runs as a child of this job, so cancelling it stops collection.
    val job = Job()

    CoroutineScope(dispatcher + job).launch {
        // track combines the controllers that apply to the spec: the first unmet state in
        // controller order wins, so ConstraintsMet is reported only when every tracked constraint
        // is met. Nothing is emitted until each flow has emitted once, and nothing at all if no
        // controller applies. Only changes reach the listener.
        ProxyFlow(track(spec)).collect(TransformingCollector(listener, spec))
    }

    return job
}
