/*
 * The pull-to-refresh page, with a rotating arrow and a status text. Setting willRefresh turns the
 * arrow half a turn and shows the matching text. Both string ids can be changed, and a new value
 * only shows on the next change of willRefresh.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.core.R
import flipboard.gui.FLTextView
import flipboard.gui.findView

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val arrowView: View by findView(this, R.id.pull_to_refresh_arrow)
    val textView: FLTextView by findView(this, R.id.pull_to_refresh_text)

    var stateNotOverFlipTextId: Int = R.string.flip_down_to_refresh
    var stateOverFlipTextId: Int = R.string.release_to_refresh

    var willRefresh: Boolean = false
        set(willRefresh) {
            // The work happens only on a real change. Because rotationBy is relative, the strict
            // alternation keeps the arrow moving between two orientations, for example 0 to 180
            // and back to 0, instead of drifting.
            if (willRefresh != field) {
                field = willRefresh

                if (willRefresh) {
                    arrowView.animate().rotationBy(180f).setDuration(300L).start()
                    textView.setText(stateOverFlipTextId)
                } else {
                    arrowView.animate().rotationBy(-180f).setDuration(300L).start()
                    textView.setText(stateNotOverFlipTextId)
                }
            }
        }
}
