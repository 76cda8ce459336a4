package app.core

import androidx.work.impl.ExecutionListener

/** The work processor's listener list, guarded by lock, that DispatchRunnable kind 0 notifies. */
class Processor {
    val lock = Any()
    val outerListeners = ArrayList<ExecutionListener>()
}
