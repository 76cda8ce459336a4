package app.workutils

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture

/** A worker and the future its foreground setup waits on (DispatchRunnable kind 15). */
class ForegroundRunnable(val future: SettableFuture<*>, val worker: ListenableWorker)
