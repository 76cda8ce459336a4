/*
 * Provides one Runnable that performs one of seventeen actions picked by kind: cases 0 to 15 are
 * listed, and every other value runs the ConstraintTrackingWorker branch. Each branch casts target
 * and argument to the types it needs, so the three constructor values must be chosen together. The
 * branches link WorkManager execution, constraint tracking and job completion, back-press
 * lifecycle wiring, font callbacks and Firebase token and client helpers. The Processor and
 * ConstraintTrackingWorker branches do their work while holding the receiver's lock.
 */
package app.core

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobService
import android.graphics.Typeface
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher as BackDispatcher
import androidx.core.content.res.ResourcesCompat.FontCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.impl.ExecutionListener
import androidx.work.impl.StartStopToken
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkGenerationalId as GenerationalId
import androidx.work.impl.utils.futures.SettableFuture as ResultFuture
import app.exec.SerialRunner
import app.timing.TimeLimiter
import app.workutils.ConstraintTrackingWorker
import app.workutils.ForegroundRunnable
import com.google.common.util.concurrent.ListenableFuture as ObservableFuture
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.internal.InternalTokenResult
import java.util.concurrent.Future

/**
 * The casts happen only inside run, so a kind that does not match its target or argument fails on
 * whichever thread runs this runnable.
 */
class DispatchRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val receiver = target as Processor
                val event = argument as GenerationalId
                // The lock is held for the whole loop, so every listener runs while it is held,
                // and anything else that takes the same lock waits until all listeners have
                // returned.
                synchronized(receiver.lock) {
                    for (listener in receiver.outerListeners) {
                        (listener as ExecutionListener).onExecuted(event, false)
                    }
                }
            }
            1 -> {
                val wrapper = target as WorkerWrapper
                val future: Future<*> = argument as ObservableFuture<*>
                // This passes cancellation along one way: a cancelled result future cancels the
                // worker's future with interruption, and otherwise nothing happens.
                if (wrapper.resultFuture.isCancelled) {
                    future.cancel(true)
                }
            }
            2 -> {
                val activity = target as ComponentActivity
                val dispatcher = argument as BackDispatcher
                // Once the activity is created, back events come from its own back-invoked dispatcher.
                activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
                        dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
                    }
                })
            }
            3 -> {
                val receiver = target as TimeLimiter
                val token = argument as StartStopToken
                // The work belonging to the token is stopped with the timeout stop reason.
                receiver.launcher.stopWork(token, WorkInfo.STOP_REASON_TIMEOUT)
            }
            4 -> {
                AndroidAppCheckTokenProvider.f(target as TokenProvider.TokenChangeListener, argument as AppCheckTokenResult)
            }
            5 -> {
                AndroidAuthTokenProvider.c(target as TokenProvider.TokenChangeListener, argument as InternalTokenResult)
            }
            6 -> {
                ActivityScope.a(target as FragmentActivity, argument as Runnable)
            }
            7 -> {
                ActivityScope.b(target as Activity, argument as Runnable)
            }
            8 -> {
                FirestoreClient.s(target as FirestoreClient, argument as TaskCompletionSource<*>)
            }
            9 -> {
                FirestoreClient.t(target as FirestoreClient, argument as User)
            }
            10 -> {
                FirestoreClient.q(target as FirestoreClient, argument as List<Nothing>)
            }
            11 -> {
                val receiver = target as FontCallback
                val typeface = argument as Typeface
                receiver.onFontRetrieved(typeface)
            }
            12 -> {
                val receiver = target as SerialRunner
                val task = argument as Runnable
                try {
                    // Because scheduleNext runs in finally, the next queued task is still started
                    // when this one throws, and the exception still propagates.
                    task.run()
                } finally {
                    receiver.scheduleNext()
                }
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = target as List<ConstraintListener<Any?>>
                val tracker = argument as ConstraintTracker<*>
                for (listener in listeners) {
                    // tracker.state is read again for each listener, so a change during the loop
                    // can give later listeners a different value.
                    listener.onConstraintChanged(tracker.state)
                }
            }
            14 -> {
                val service: JobService = target as JobInfoSchedulerService
                val params = argument as JobParameters
                // Passing false tells the system this job needs no rescheduling.
                service.jobFinished(params, false)
            }
            15 -> {
                val foregroundInfoRunnable = target as ForegroundRunnable
                @Suppress("UNCHECKED_CAST")
                val future = argument as ResultFuture<Any?>
                // The cancellation check comes first, so a cancelled runnable never asks the
                // worker for foreground info; otherwise the result future follows the worker's own
                // future.
                if (foregroundInfoRunnable.future.isCancelled) {
                    future.cancel(true)
                } else {
                    val worker = foregroundInfoRunnable.worker
                    future.setFuture(worker.getForegroundInfoAsync())
                }
            }
            else -> {
                val receiver = target as ConstraintTrackingWorker
                @Suppress("UNCHECKED_CAST")
                val event = argument as ObservableFuture<ListenableWorker.Result>
                // Under the lock, unmet constraints complete the future with a retry result instead
                // of chaining the inner future.
                synchronized(receiver.lock) {
                    // Checking and completing happen under the same lock, so the constraint flag
                    // cannot change between the test and the chosen completion.
                    if (receiver.areConstraintsUnmet) {
                        receiver.future.set(ListenableWorker.Result.retry())
                    } else {
                        receiver.future.setFuture(event)
                    }
                }
            }
        }
    }
}
