package com.eltarex.wallpaper.dotswallapaper.wallpaper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import applier.WallpaperApplier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine-based Worker that runs the wallpaper update on the IO dispatcher.
 */
class WallpaperUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        private const val TAG = "WallpaperUpdateWorker"
    }

    /**
     * Runs the applier off the main thread. Success is reported whenever applyWallpaper returns,
     * and an exception thrown by it fails the work instead.
     */
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            WallpaperApplier.applyWallpaper(applicationContext)
            Result.success()
        }

}
