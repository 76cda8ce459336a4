package app.tracking

import android.widget.TextView
import com.eltarex.wallpaper.dotswallapaper.ui.splash.SplashActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

/** The splash's logo and subtitle entrance: each fades in while rising into place. */
@Suppress("UNUSED_PARAMETER")
class ConstraintTrackingRoutine(
    private val logo: TextView,
    private val subtitle: TextView,
    activity: SplashActivity,
    continuation: Continuation<*>?,
    kind: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (view in listOf(logo, subtitle)) {
            view.alpha = 0f
            view.translationY = RISE_PX
        }
        // The logo follows the dot grid's first row; the subtitle comes in after it.
        delay(300L)
        logo.animate().alpha(1f).translationY(0f).setDuration(500L).start()
        delay(200L)
        subtitle.animate().alpha(1f).translationY(0f).setDuration(500L).start()
    }

    private companion object {
        const val RISE_PX = 40f
    }
}
