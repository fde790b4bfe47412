/*
 * Binds a topic feed header with a subsection bar, a formatted title and a live follower count.
 * The bar appears only when the package item has subsection links, and selecting a non-null link
 * forwards it to the action handler. Title and follower metric come from the package item's own
 * section when it has one, otherwise from the section passed to bind. The follower count is
 * updated each time that section's "follower" metric emits.
 */
package app.feed

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import ads.formatTopicHeader
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import app.util2.observeOnComputation
import app.util2.setTextOrHide
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.AttributionTextFormatter
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.space.TopicSpaceView

class TopicHeaderViewHolder(
    parent: ViewGroup,
    private val subsectionsBarState: TopicSpaceView.SavedState?,
    private val actionHandler: SectionActionHandler
) : FeedItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.feed_header_topic,
        parent,
        false
    )
), ActivePageRecyclerViewWrapper.ActivePageHolder {
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)!!
    private val followersCountView: TextView =
        itemView.findViewById(R.id.feed_header_topic_followers_count)!!
    private val subsectionsBar: TopicSpaceSubsectionsBar =
        itemView.findViewById(R.id.feed_header_topic_subsections_bar)!!

    override fun bind(packageItem: PackageItem, section: Section) {
        val topicItem = packageItem as TopicHeaderPackageItem

        val links = topicItem.subsectionLinks
        if (!links.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            // The saved bar state given at construction is applied on every bind, together with
            // the section's remote id.
            subsectionsBar.setSubsections(
                topicItem.subsectionLinks,
                section.remoteId,
                subsectionsBarState,
                { link -> link?.let(actionHandler::onSubsectionSelected) }
            )
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }

        // Prefers the section carried by the package item over the adapter's section.
        val currentSection = topicItem.section ?: section

        val sectionTitle = currentSection.title
        titleView.text = sectionTitle?.formatTopicHeader()

        currentSection.observeMetric("follower")
            .map { optionalMetric -> optionalMetric.value?.let { AttributionTextFormatter.formatFollowerCount(itemView.context, it) } ?: "" }
            .observeOnComputation()
            .doOnNext { followersCount ->
                followersCountView.setTextOrHide(followersCount)
            }
            .bindView(itemView)
            .subscribe(LoggingDisposableObserver<Any>())
    }
}
