/*
 * Robolectric tests, with native graphics so that drawn bitmaps have real sizes, for the preview
 * screen, WallpaperUpdateWorker run directly through TestListenableWorkerBuilder, the receivers
 * that queue work, and two callback classes. Tests steer the code through keys in the
 * wallpaper_prefs file. They read the effects back from the shadow WallpaperManager, the shadow
 * AlarmManager and a test WorkManager.
 */
package com.eltarex.wallpaper.dotswallapaper.wallpaper

import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.workDataOf
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.storage.SettingsStore
import app.ui.callbacks.ThemeClickLambda
import app.ui.callbacks.UiCallbackLambda
import app.wallpaper.ThemePresets
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.ui.preview.PreviewActivity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = ctx.getSharedPreferences("wallpaper_prefs", Context.MODE_PRIVATE)

    @Test
    fun previewRendersAPresetIdAndClosesWithNothing() {
        // Given only a preset id, the screen renders a bitmap as wide as the laid-out ImageView.
        val intent = Intent(ctx, PreviewActivity::class.java).putExtra("extra_theme_id", "sunset")
        val preview = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val image = preview.findViewById<ImageView>(R.id.ivFullPreview)
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(image.width, bitmap.width)
        assertFalse(preview.isFinishing)
        preview.findViewById<ImageView>(R.id.btnBack).performClick()
        assertTrue(preview.isFinishing)

        // Without a theme extra the activity finishes during create(), so isFinishing is already
        // true.
        val empty = Robolectric.buildActivity(PreviewActivity::class.java, Intent(ctx, PreviewActivity::class.java)).create().get()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun workerSetsHomeAndLockFromSavedConfigsAndSchedulesTheNextAlarm() {
        // FLAG_SYSTEM or FLAG_LOCK is 1 or 2, which gives 3, so both home and lock screen are
        // targets. The home config is saved as the ocean preset under home_theme_config.
        prefs.edit().putInt("last_target_flags", WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK).apply()
        SettingsStore(ctx, 7).saveThemeConfig(ThemePresets.configFor("ocean"), "home_theme_config")
        // The bitmaps are captured first; assertNotSame afterwards proves only that a new bitmap
        // was set for each target, not what it shows.
        val wm = shadowOf(WallpaperManager.getInstance(ctx))
        val home = wm.getBitmap(WallpaperManager.FLAG_SYSTEM)
        val lock = wm.getBitmap(WallpaperManager.FLAG_LOCK)
        val worker = TestListenableWorkerBuilder.from(ctx, WallpaperUpdateWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertNotSame(home, wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNotSame(lock, wm.getBitmap(WallpaperManager.FLAG_LOCK))
        // The run must leave an alarm set in the future whose PendingIntent has request code 1001
        // and targets WallpaperAlarmReceiver.
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        val pending = shadowOf(alarm.operation)
        assertEquals(1001, pending.requestCode)
        assertEquals(WallpaperAlarmReceiver::class.java.name, pending.savedIntent.component?.className)
    }

    @Test
    fun workerSkipsWhenTheServiceIsOffUnlessForcedToRedraw() {
        // With the service off, the worker leaves the wallpaper alone and the same bitmap object
        // is still returned; force_redraw in the input data overrides that.
        prefs.edit().putInt("last_target_flags", WallpaperManager.FLAG_SYSTEM).putBoolean("is_wallpaper_service_enabled", false).apply()
        val wm = shadowOf(WallpaperManager.getInstance(ctx))
        val before = wm.getBitmap(WallpaperManager.FLAG_SYSTEM)
        runBlocking { TestListenableWorkerBuilder.from(ctx, WallpaperUpdateWorker::class.java).build().doWork() }
        assertSame(before, wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        val forced = TestListenableWorkerBuilder.from(ctx, WallpaperUpdateWorker::class.java)
            .setInputData(workDataOf("force_redraw" to true)).build()
        runBlocking { forced.doWork() }
        assertNotSame(before, wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun bootReceiverReappliesOnlyWhenAppliedAndEnabledAndTheAlarmQueuesARefresh() {
        // A synchronous executor makes enqueueing take effect at once, so queued() can count the
        // unique work right after each receiver call.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        fun queued() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("daily_wallpaper_update_work").get()
        prefs.edit().putInt("last_target_flags", WallpaperManager.FLAG_SYSTEM).putBoolean("is_wallpaper_service_enabled", false).apply()
        // With the service disabled, the boot receiver queues nothing even though
        // last_target_flags records a target.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(queued().isEmpty())
        prefs.edit().putBoolean("is_wallpaper_service_enabled", true).apply()
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, queued().size)
        // Even an intent with no action makes the alarm receiver queue work tagged
        // daily_wallpaper_update.
        WallpaperAlarmReceiver().onReceive(ctx, Intent())
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosByTag("daily_wallpaper_update").get().size)
    }

    @Test
    fun uiCallbackOtherKindRemovesThePostedRunnable() {
        var ran = false
        val handler = Handler(Looper.getMainLooper())
        val block = Runnable { ran = true }
        handler.postDelayed(block, 1000)
        // Invoked with kind 2, the callback removes block from the handler instead of running it;
        // idling past the one-second delay proves it never ran.
        UiCallbackLambda(2, handler, block).invoke(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(ran)
    }

    @Test
    fun emissionContextFoldCountsMatchesAndRejectsAnotherCoroutine() = runBlocking {
        val collect = coroutineContext
        // ThemeClickLambda, given the collector's context and 1, serves as the fold operation.
        // Folding a context with the same elements returns their count, an extra element makes the
        // result negative, and a different Job throws.
        val fold = ThemeClickLambda(collect, 1)
        val size = collect.fold(0) { n, _ -> n + 1 }
        // A scope coroutine (coroutineScope) is transparent: its parent is the collector's job.
        coroutineScope { assertEquals(size, coroutineContext.fold<Any?>(0, fold)) }
        assertTrue(((coroutineContext + CoroutineName("other")).fold<Any?>(0, fold) as Int) < 0)
        assertThrows(IllegalStateException::class.java) { (collect + Job()).fold<Any?>(0, fold) }
        // A launched child has its own Job, unlike coroutineScope above, so the same fold throws
        // here too.
        launch { assertThrows(IllegalStateException::class.java) { coroutineContext.fold<Any?>(0, fold) } }.join()
    }
}
