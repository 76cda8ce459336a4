package callbacks

import android.view.View

/**
 * A tap on a milestone chip itself. It carries no milestone, so it changes nothing: the chip's
 * close icon is what removes the milestone.
 */
class MilestoneChipClickListener : View.OnClickListener {
    override fun onClick(view: View) {
    }
}
