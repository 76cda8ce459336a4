package app.timing

import androidx.work.impl.WorkLauncher

/** Stops work through its launcher once the work's time is up (DispatchRunnable kind 3). */
class TimeLimiter(val launcher: WorkLauncher)
