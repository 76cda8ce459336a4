package app.exec

import app.core.DispatchRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks one after another on executor; each task schedules the next when it ends. */
class SerialRunner(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(DispatchRunnable(12, this, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
