package core

import android.widget.ImageView
import app.util.DotGridRenderer
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig

/** Posted to a laid-out ImageView: draws the config at the view's size into it (Preview, kind 6). */
class ViewPostAction(
    val view: ImageView,
    val renderer: DotGridRenderer,
    val config: ThemeConfig,
    val kind: Int
) : Runnable {
    override fun run() {
        view.setImageBitmap(renderer.renderWithDefaults(view.width, view.height, config))
    }
}
