package app.core

import androidx.work.impl.utils.futures.SettableFuture

/** A running worker's result future, whose cancellation DispatchRunnable kind 1 passes on. */
class WorkerWrapper(val resultFuture: SettableFuture<*>)
