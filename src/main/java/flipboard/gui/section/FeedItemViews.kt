package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.community.FollowDiscoveryHolder
import flipboard.core.R
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem

/**
 * Makes the view that draws an item on a tablet's section page, by the item's type: a video's card
 * for a video, the audio card (with its play button and action bar) for audio, a post's
 * multi-column card for anything else; a section link's card (with its follow button) for a link to a section,
 * the storyboard card (its tile, curator and action bar) for a link to a storyboard, a carousel of magazines for a
 * recommendation of magazines, the list of topics to follow for a recommendation of topics.
 */
object FeedItemViews {
    fun createItemView(context: Context, item: FeedItem): FeedItemView = when {
        item.isVideo -> VideoItemView(context)
        item.isAudio -> LayoutInflater.from(context).inflate(R.layout.item_audio, null) as AudioView
        item.isStoryboardSection -> StoryboardItemView(context)
        item.isRecommendedMagazines -> MagazineRecCarouselView(context)
        item.isRecommendedTopics -> FollowDiscoveryHolder(context, FrameLayout(context))
        item.isSection -> LayoutInflater.from(context).inflate(R.layout.item_section_link, null) as SectionLinkItemView
        else -> PostTabletItemView(context)
    }
}
