package androidx.recyclerview.widget

import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity

/** The header carousel's scroll listener: when scrolling settles, the indicators follow the snapped item. */
@Suppress("UNUSED_PARAMETER")
class m_2(private val activity: PremiumActivity, kind: Int) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        val layoutManager = recyclerView.layoutManager ?: return
        val snapped = activity.snapHelper.findSnapView(layoutManager) ?: return
        activity.updateIndicators(layoutManager.getPosition(snapped))
    }
}
