package com.eltarex.wallpaper.dotswallapaper.wallpaper

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.wallpaper.WallpaperUpdateRun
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
     * Runs the refresh (WallpaperUpdateRun) off the main thread; it chooses success, retry or failure.
     */
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            WallpaperUpdateRun(this@WallpaperUpdateWorker).doWork()
        }

}
