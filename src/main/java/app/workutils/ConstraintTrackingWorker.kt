package app.workutils

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

/** A constraint-tracking worker's result future, lock and unmet flag (DispatchRunnable's last kind). */
class ConstraintTrackingWorker(val future: SettableFuture<ListenableWorker.Result>) {
    val lock = Any()
    @Volatile
    var areConstraintsUnmet = false
}
