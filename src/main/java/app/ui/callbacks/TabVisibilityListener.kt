package app.ui.callbacks

import android.view.View
import com.google.android.material.tabs.TabLayout

/**
 * Parameters run first, fifth, second, third, fourth, and callers must pass the views in that
 * order.
 */
class TabVisibilityListener(
    private val firstTabContent: View,
    private val fifthTabContent: View,
    private val secondTabContent: View,
    private val thirdTabContent: View,
    private val fourthTabContent: View
) : TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    /**
     * All five are hidden first so that only one shows; a position outside 0 to 4 leaves all
     * hidden.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        firstTabContent.visibility = View.GONE
        fifthTabContent.visibility = View.GONE
        secondTabContent.visibility = View.GONE
        thirdTabContent.visibility = View.GONE
        fourthTabContent.visibility = View.GONE
        when (tab.position) {
            0 -> firstTabContent.visibility = View.VISIBLE
            1 -> secondTabContent.visibility = View.VISIBLE
            2 -> thirdTabContent.visibility = View.VISIBLE
            3 -> fourthTabContent.visibility = View.VISIBLE
            4 -> fifthTabContent.visibility = View.VISIBLE
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }
}
