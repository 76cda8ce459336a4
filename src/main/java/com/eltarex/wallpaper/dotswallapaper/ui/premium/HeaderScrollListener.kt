package com.eltarex.wallpaper.dotswallapaper.ui.premium

import androidx.recyclerview.widget.RecyclerView

/** The header carousel's scroll listener: when scrolling settles, the indicators follow the snapped item. */
class HeaderScrollListener(private val activity: PremiumActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
        val layoutManager = recyclerView.layoutManager ?: return
        val snapped = activity.snapHelper.findSnapView(layoutManager) ?: return
        activity.updateIndicators(layoutManager.getPosition(snapped))
    }
}
