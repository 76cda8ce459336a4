package actions

import android.app.Activity
import android.content.Intent
import android.view.View
import app.util.DotGridRenderer
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity

/**
 * The Preview's button: a premium theme for a free user goes to Premium; otherwise the theme is
 * saved into the settings and the Editor opens, as a Home tile does.
 */
class PreviewApplyListener(
    val isPremium: Boolean,
    val userPremium: Boolean,
    val activity: Activity,
    val themeId: String,
    val json: String?,
    val renderer: DotGridRenderer,
    val config: ThemeConfig
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (isPremium && !userPremium) {
            activity.startActivity(Intent(activity, PremiumActivity::class.java))
        } else {
            renderer.saveTheme(config, themeId)
            activity.startActivity(Intent(activity, EditorActivity::class.java))
        }
    }
}
