/*
 * Coroutine body that renders the editor's wallpaper preview: it waits an optional delay, builds a
 * Bitmap on Dispatchers.Default, then swaps it into the editor's previewBitmap and image view.
 * Failures other than cancellation are reported to Crashlytics and logged instead of propagating.
 */
package app.ui.callbacks

import android.graphics.Bitmap
import android.util.Log
import app.coroutines.SplashNavigationCoroutine
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PreviewLoader(
    private val delayMillis: Long,
    private val editorActivity: EditorActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The delay sits outside the try, so cancellation during the wait exits before any
        // rendering starts.
        if (delayMillis > 0L) {
            delay(delayMillis)
        }

        try {
            val bitmap = withContext(
                Dispatchers.Default,
                SplashNavigationCoroutine(editorActivity, null, 2)
            ) as Bitmap
            // Skip the result if the scope was cancelled while rendering
            if (scope.isActive) {
                // The previous bitmap is recycled before its replacement is stored, so only one
                // preview bitmap stays live.
                val existingBitmap = editorActivity.previewBitmap
                if (existingBitmap != null && !existingBitmap.isRecycled) {
                    existingBitmap.recycle()
                }
                editorActivity.previewBitmap = bitmap
                editorActivity.wallpaperPreview.setImageBitmap(bitmap)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still ends the coroutine instead of being swallowed by the
            // generic handler below.
            throw e
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("screen", "EditorActivity")
                setCustomKey("action", "preview_generation")
                setCustomKey("period_type", editorActivity.prefs.periodType)
                setCustomKey("grid_columns", editorActivity.prefs.gridColumns)
                recordException(e)
            }
            Log.e("EditorActivity", "Preview generation failed", e)
        }
    }
}
