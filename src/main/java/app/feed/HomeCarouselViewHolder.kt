package app.feed

import ads.SectionActionHandler
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.item.CoverItemView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.HeroItemView
import flipboard.service.Section

/**
 * The home carousel's top card ([HomeCarouselItem]): its cards side by side, the first (the largest
 * picture) as the hero cover with the actions of the page's section, the others as cover tiles; a tap
 * on a card opens its item.
 */
class HomeCarouselViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : FeedItemViewHolder(
    HorizontalScrollView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(LinearLayout(parent.context))
    }
) {
    private val cards = (itemView as ViewGroup).getChildAt(0) as LinearLayout

    override fun bind(valid: PackageItem, section: Section) {
        cards.removeAllViews()
        val width = itemView.resources.getDimensionPixelSize(R.dimen.home_carousel_cover_width)
        (valid as HomeCarouselItem).cards.forEachIndexed { index, card ->
            val cover: FeedItemView = if (index == 0) HeroItemView(itemView.context).apply { homeCarouselCover = true } else CoverItemView(itemView.context)
            cover.bind(section, section, card.item.legacyItem)
            cover.view.setOnClickListener { actionHandler.openArticle(card.item, it, "home_carousel") }
            cards.addView(cover.view, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}
