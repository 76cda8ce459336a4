package com.eltarex.wallpaper.dotswallapaper.ui.premium

/**
 * Posted by the premium screen's onResume: once the header is laid out, a pending scroll sync
 * centres the item that scrollToPosition left at the start edge, and the indicators follow it.
 */
class HeaderScrollSync(private val activity: PremiumActivity) : Runnable {
    override fun run() {
        if (!activity.pendingScrollSync) return
        val layoutManager = activity.vpHeader.layoutManager ?: return
        val snapped = activity.snapHelper.findSnapView(layoutManager) ?: return
        activity.pendingScrollSync = false
        val distance = activity.snapHelper.calculateDistanceToFinalSnap(layoutManager, snapped)
        if (distance != null) activity.vpHeader.smoothScrollBy(distance[0], distance[1])
        activity.updateIndicators(layoutManager.getPosition(snapped))
    }
}
