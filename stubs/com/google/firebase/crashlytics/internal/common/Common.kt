// Stand-in for Crashlytics' report sending helpers (firebase-crashlytics, not served).
package com.google.firebase.crashlytics.internal.common

import com.google.android.gms.tasks.Task
import java.util.concurrent.CountDownLatch

/** Counts the crash reports whose sending finished. */
class SessionReportingCoordinator {
    @Volatile var sent = 0
    @Volatile var failed = 0

    companion object {
        /** A report's send finished: true when it went. */
        @JvmStatic
        fun b(coordinator: SessionReportingCoordinator, task: Task<*>): Boolean = synchronized(coordinator) {
            if (task.isSuccessful) coordinator.sent++ else coordinator.failed++
            task.isSuccessful
        }
    }
}

object Utils {
    /** A task waited on finished: release the waiting thread. */
    @JvmStatic
    fun b(latch: CountDownLatch, task: Task<*>): Any? {
        latch.countDown()
        return null
    }
}
