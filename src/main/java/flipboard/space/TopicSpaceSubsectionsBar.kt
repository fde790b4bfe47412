package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R

/**
 * The row of a topic's subsections under its header: one tab a subsection, the one the feed shows
 * selected. A tap on a tab selects it and reports its link; a tap on the selected tab goes back to
 * the whole topic (reported as null).
 */
class TopicSpaceSubsectionsBar(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    private val tabs = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    init {
        isHorizontalScrollBarEnabled = false
        addView(tabs)
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Shows a tab for each of [links], the one whose remote id is [selectedRemoteId] selected, and
     * scrolls to the tab [state] saved as the first one visible.
     */
    fun setSubsections(links: List<ValidSectionLink>, selectedRemoteId: String?, state: TopicSpaceView.SavedState?, onSelected: (ValidSectionLink?) -> Unit) {
        tabs.removeAllViews()
        val padding = resources.getDimensionPixelSize(R.dimen.item_space_very_small) * 3
        for (link in links) {
            val tab = TextView(context)
            tab.text = link.title
            tab.setPadding(padding, padding, padding, padding)
            tab.isSelected = link.remoteid == selectedRemoteId
            tab.setBackgroundResource(R.drawable.rich_item_grey_selector)
            tab.setOnClickListener {
                val select = !tab.isSelected
                for (i in 0 until tabs.childCount) {
                    tabs.getChildAt(i).isSelected = false
                }
                tab.isSelected = select
                onSelected(if (select) link else null)
            }
            tabs.addView(tab)
        }
        val first = state?.firstVisiblePosition ?: return
        post { tabs.getChildAt(first)?.let { scrollTo(it.left, 0) } }
    }
}
