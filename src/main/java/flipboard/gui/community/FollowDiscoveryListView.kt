package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import app.community.FollowDiscoveryItemView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import items.FeedItemWrapper
import items.FranchiseItemWrapper

/**
 * The follow-discovery list: a row with a follow button for each topic a feed recommends, no taller than the
 * height its host allows ([setMaxHeight]).
 */
class FollowDiscoveryListView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var maxHeight = 0

    init {
        orientation = VERTICAL
    }

    /** Shows the topics of a recommended-topics franchise (the items of the item it was made from). */
    fun bind(section: Section, franchiseItem: FranchiseItemWrapper<FeedItem>) {
        @Suppress("UNCHECKED_CAST")
        setItems(section, franchiseItem.originalItem().items.orEmpty().mapNotNull { it.toValidItem() as? FeedItemWrapper<FeedItem> })
    }

    /** A row for each topic of [items], in order, in place of those shown before. */
    fun setItems(section: Section, items: List<FeedItemWrapper<FeedItem>>) {
        removeAllViews()
        for (item in items) {
            addView(FollowDiscoveryItemView(context).apply { bind(item, section) }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /** The list is no taller than [maxHeight] pixels (0: as tall as its rows). */
    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpec = if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
