package app.coroutines

import android.graphics.Bitmap
import androidx.appcompat.app.AlertDialog
import app.ui.callbacks.ClickActionListener
import app.util.DotGridRenderer
import com.eltarex.wallpaper.dotswallapaper.data.PricingManager
import com.eltarex.wallpaper.dotswallapaper.data.UpdateManager
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.eltarex.wallpaper.dotswallapaper.ui.splash.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * The start's coroutines, picked by [kind]: 0 waits out the splash animation, runs the update
 * check and then opens the next screen or the update dialog; 1 prefetches pricing; 2 renders the
 * editor's preview from the current settings and returns the [Bitmap].
 */
class SplashNavigationCoroutine(
    private val activity: Any?,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        when (kind) {
            0 -> {
                val splash = activity as SplashActivity
                // The grid's last dot finishes growing at 1000 ms.
                delay(SPLASH_DELAY_MS)
                val updateInfo = suspendCancellableCoroutine<UpdateManager.UpdateInfo?> { cont ->
                    UpdateManager.checkForUpdate(splash) { cont.resume(it) }
                }
                if (updateInfo == null) {
                    splash.openNextScreen()
                } else {
                    showUpdateDialog(splash, updateInfo)
                }
            }
            1 -> PricingManager.fetchPricing((activity as SplashActivity).applicationContext) {}
            else -> return DotGridRenderer(activity as EditorActivity, 9).renderForScreen()
        }
        return Unit
    }

    private fun showUpdateDialog(splash: SplashActivity, updateInfo: UpdateManager.UpdateInfo) {
        val dialog = AlertDialog.Builder(splash)
            .setTitle("Update available: ${updateInfo.versionName}")
            .setMessage(updateInfo.message)
            .setCancelable(false)
            .setPositiveButton("Update", null)
            .create()
        dialog.show()
        // Set after show so the button's click does not dismiss the dialog on its own.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(ClickActionListener(updateInfo, splash, dialog, 4))
    }

    companion object {
        const val SPLASH_DELAY_MS = 1500L
    }
}
