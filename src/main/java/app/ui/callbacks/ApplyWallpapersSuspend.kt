/*
 * Finishes a theme load on the home screen: it orders the themes, passes them to the adapter, then
 * stops and hides the shimmer placeholder and shows the list.
 */
package app.ui.callbacks

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.facebook.shimmer.ShimmerFrameLayout

suspend fun applyThemes(activity: HomeActivity, items: List<WallpaperTheme>, shimmer: ShimmerFrameLayout, recyclerView: RecyclerView) {
    val ordered = HomeActivity.orderThemes(activity, items)
    activity.adapter.updateThemes(ordered)
    shimmer.stopShimmer()
    shimmer.visibility = View.GONE
    recyclerView.visibility = View.VISIBLE
}
