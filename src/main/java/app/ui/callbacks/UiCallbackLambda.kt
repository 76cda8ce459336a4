/*
 * A one-argument callback whose action is picked by kind. Kind 0 filters a theme list by category
 * and shows it on the home screen, and kind 1 reports a premium upgrade result. Any other kind
 * removes a pending runnable from a Handler. captured and captured2 must hold the types each kind
 * casts them to. The secondary constructor builds kind 1 with the token in captured and the
 * activity in captured2.
 */
package app.ui.callbacks

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UiCallbackLambda(val kind: Int, val captured: Any, val captured2: Any) : (Any?) -> Unit {

    constructor(activity: PremiumActivity, token: String) : this(1, token, activity)

    override fun invoke(p1: Any?) {
        when (kind) {
        0 -> {
        val category = captured as String
        val activity = captured2 as HomeActivity
        val all = p1 as List<WallpaperTheme>
        // "All" keeps the whole list; otherwise the match ignores case, so "nature" matches
        // "Nature", and themes with a null category are dropped.
        val filtered = if (category == "All") all else all.filter { it.category?.equals(category, ignoreCase = true) == true }
        // Ordering and the adapter update run on the main dispatcher in the activity's
        // lifecycleScope, so they are cancelled if the activity is destroyed first.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            val ordered = HomeActivity.orderThemes(activity, filtered)
            activity.adapter.updateThemes(ordered)
        }
            }
            1 -> {
        val isSuccess = p1 as Boolean
        val a = captured2 as PremiumActivity
        val token = captured as String
        if (isSuccess) {
            Toast.makeText(a, "Premium Upgraded!!", Toast.LENGTH_LONG).show()
            // RESULT_OK is set before finish so the launching screen can see the upgrade.
            a.setResult(Activity.RESULT_OK)
            a.finish()
        } else {
            // On failure the screen stays open and shows the token so the payment can be traced.
            Toast.makeText(
                a,
                "Payment Success but Failed to Update Server. Contact Support with ID: $token",
                Toast.LENGTH_LONG
            ).show()
        }
            }
            else -> {
        // Cancellation handler: drop the pending runnable from the handler
        val handler = captured as android.os.Handler
        val block = captured2 as Runnable
        // This drops only pending posts of this exact Runnable; a run already in progress is not
        // stopped.
        handler.removeCallbacks(block)
            }
        }
        return kotlin.Unit
    }
}
