package app.feed

import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

/**
 * The header row of a topic's feed: the topic it names ([section]; null for the feed's own
 * section) and the subsections its bar offers ([subsectionLinks]; none hides the bar).
 */
class TopicHeaderPackageItem(val section: Section?, val subsectionLinks: List<ValidSectionLink>?) :
    PackageItem(CardType.Type.ItemViewType.FEED_HEADER_TOPIC, false, false, false), FeedCardMarker
