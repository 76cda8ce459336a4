/*
 * Shows exactly one of five editor sections for the selected tab by hiding all of them and then
 * making the section for the tab's position visible.
 */
package app.ui.callbacks

import android.view.View
import com.google.android.material.tabs.TabLayout

/** The editor's tabs, in order, show the dots, style, text, markers and shapes sections. */
class TabVisibilityListener(
    private val dotsSection: View,
    private val shapesSection: View,
    private val styleSection: View,
    private val textSection: View,
    private val markersSection: View
) : TabLayout.OnTabSelectedListener {

    /**
     * Reselecting a tab changes nothing, since its section is already the visible one.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        dotsSection.visibility = View.GONE
        shapesSection.visibility = View.GONE
        styleSection.visibility = View.GONE
        textSection.visibility = View.GONE
        markersSection.visibility = View.GONE
        // Constructor order differs from tab order: shapesSection is the second argument but
        // belongs to tab 4. A position outside 0 to 4 leaves every section hidden.
        when (tab.position) {
            0 -> dotsSection.visibility = View.VISIBLE
            1 -> styleSection.visibility = View.VISIBLE
            2 -> textSection.visibility = View.VISIBLE
            3 -> markersSection.visibility = View.VISIBLE
            4 -> shapesSection.visibility = View.VISIBLE
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }
}
