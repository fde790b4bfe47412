/*
 * Builds the explore pages shown in a RecyclerView from a list of config guide sections. Call
 * updateGroups first: until then there are no pages. It turns each group into an ExploreViewItem,
 * and buildGroupItems fills that page's list. buildGroupItems sorts sections by subhead. Brick
 * sections come first, merged into multi-column rows by linkBricks, then the "Sections" and
 * "Publishers" blocks, then the other subheads. Each page is either a TV home view (group id "tv")
 * or a list run by its own ExploreGroupAdapter.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.util2.isNotNullOrEmpty
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.CarouselCard
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import java.util.Locale
import app.tv.home.TvHomeView

class ExploreAdapter(private val flipboardActivity: FlipboardActivity) : RecyclerView.Adapter<TabViewHolder>() {
    companion object {

        /**
         * Convenience method to group sequential bricks.  When using this, client note that the original input list
         * will also be modified to remove the sub-element bricks.
         *
         * @param input items, which can contain any kind of item
         * @param <T>   the type of item
         * @return a list containing the same items as the input list, but with bricks grouped together
         */
        private fun <T : ContentDrawerListItem> linkBricks(input: List<T>): List<T> {
            // Holds the items absorbed into a preceding brick row; they are removed from input at
            // the end, so input must be a mutable list at runtime and is changed in place.
            val linkedItems = ArrayList<ContentDrawerListItem>()
            var lastSubhead: String? = null
            var i = 0
            while (i < input.size) {
                val primaryItem = input[i]
                // Peek at the next item as a candidate second column; null when the current item
                // is last.
                val secondColumn: ContentDrawerListItem? = if (i + 1 < input.size) input[i + 1] else null

                // a section item is a ConfigSection
                if (primaryItem.itemType == ContentDrawerListItem.TYPE_SECTION) {
                    val primarySection = primaryItem as ConfigSection
                    if (primarySection.brick != null) {
                        // Example: three perRow-2 sections A, B, C become A holding a DualBrick
                        // with child B, then C with a DualBrick of its own; B is dropped from the
                        // result.
                        if (primarySection.brick?.perRow == 2) {
                            val newBrick = DualBrick()
                            newBrick.setBrick(primarySection.brick)
                            if (secondColumn != null && secondColumn.itemType == ContentDrawerListItem.TYPE_SECTION) {
                                val second = secondColumn as ConfigSection
                                if (second.brick != null && second.brick?.perRow == 2) {
                                    newBrick.childBrick = second.brick
                                    second.brick?.section = second
                                    linkedItems.add(secondColumn)
                                    // Skips the absorbed item so it is never handled as a primary
                                    // item or checked for its subhead.
                                    i++
                                }
                            }
                            primarySection.brick = newBrick
                        } else if (primarySection.brick?.perRow == 3) {
                            val newBrick = TripleBrick()
                            newBrick.setBrick(primarySection.brick)
                            if (secondColumn != null && secondColumn.itemType == ContentDrawerListItem.TYPE_SECTION) {
                                val second = secondColumn as ConfigSection
                                if (second.brick != null && second.brick?.perRow == 3) {
                                    newBrick.secondColumn = second.brick
                                    second.brick?.section = second
                                    linkedItems.add(second)
                                    i++
                                }
                            }
                            // Read after i may have moved. If the second candidate was rejected,
                            // this is that same item under the same test, so a third column is
                            // only attached after a second one.
                            val thirdColumn: ContentDrawerListItem? = if (i + 1 < input.size) input[i + 1] else null
                            if (thirdColumn != null && thirdColumn.itemType == ContentDrawerListItem.TYPE_SECTION) {
                                val third = thirdColumn as ConfigSection
                                if (third.brick != null && third.brick?.perRow == 3) {
                                    newBrick.thirdColumn = third.brick
                                    third.brick?.section = third
                                    linkedItems.add(third)
                                    i++
                                }
                            }
                            primarySection.brick = newBrick
                        }
                    }
                    // Clears a subhead that repeats the previous kept section's subhead, so a run
                    // like "X","X","Y" shows "X" once; a null subhead resets the tracking.
                    if (lastSubhead != null && lastSubhead == primarySection.subhead) {
                        primarySection.subhead = null
                    } else {
                        lastSubhead = primarySection.subhead
                    }
                }

                // folder items carry children, which are linked in place
                if (primaryItem.itemType == ContentDrawerListItem.TYPE_FOLDER && primaryItem.children != null) {
                    // The returned list is ignored; grouping relies on linkBricks removing
                    // absorbed bricks from the children list in place.
                    linkBricks(primaryItem.children)
                }
                i++
            }
            (input as MutableCollection<ContentDrawerListItem>).removeAll(linkedItems)
            return input
        }
    }

    /**
     * Replaced as a whole by updateGroups; positions index straight into this list.
     */
    private var groups: List<ExploreViewItem> = emptyList()

    /**
     * Returns -1 when no page has that group id.
     */
    fun indexOfGroup(groupId: String): Int = groups.indexOfFirst { it.groupId == groupId }
    fun getGroupTitle(position: Int): String = groups[position].title

    /**
     * A list holder gets a fresh ExploreGroupAdapter on each bind, built from that page's items
     * and group id.
     */
    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        (holder as? TabViewHolder.PresenterViewHolder)?.run { presenter.bind(null, null) }
        (holder as? TabViewHolder.ListViewHolder)?.run {
            listView.adapter = ExploreGroupAdapter(flipboardActivity, groups[position].itemList, groups[position].groupId, true)
        }
    }

    /**
     * viewType 1 matches getItemViewType's value for the "tv" group; every other value inflates
     * the list layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        return if (viewType == 1) {
            TabViewHolder.PresenterViewHolder(TvHomeView(flipboardActivity, false))
        } else {
            LayoutInflater.from(flipboardActivity).inflate(R.layout.fragment_discovery_explore_tab_list_view, parent, false)
                .run { TabViewHolder.ListViewHolder(this) }
        }
    }

    /**
     * Spotlight groups add a carousel of their brick sections, and the "new" group holds a
     * switcher header followed by its items. "simplifiedui" is skipped, and other groups become
     * pages only when they have sections.
     */
    fun updateGroups(configContentGuideSections: List<ConfigSection>) {
        val guideSectionsList: MutableList<ContentDrawerListItem> = ArrayList()
        val groupedList: MutableList<ExploreViewItem> = ArrayList()
        configContentGuideSections.forEach { section ->
            if (section.isGroup("exploreSpotlight")) {
                section.sections?.let {
                    val spotLightSections = it.filter { section: ConfigSection -> section.brick != null }
                    if (spotLightSections.isNotEmpty()) {
                        val carouselCard = CarouselCard()
                        carouselCard.sections = spotLightSections
                        // Index 0 keeps the carousel above anything the "new" group has already
                        // added.
                        guideSectionsList.add(0, carouselCard)
                    }
                }
            } else if (section.isGroup("new")) {
                val guideSwitch = GuideSwitch()
                guideSectionsList.add(ContentDrawerListItemHeaderWithGuideSwitcher(guideSwitch))
                guideSectionsList.addAll(buildGroupItems(section.sections))
                // The page keeps a reference to guideSectionsList itself, so a spotlight group
                // handled later still puts its carousel at the top of this page.
                groupedList.add(ExploreViewItem(section.title, section.groupid, guideSectionsList))
            } else if (!section.isGroup("simplifiedui")) {
                if (section.sections.isNotNullOrEmpty()) {
                    // An empty or null title falls back to "...".
                    val sectionTitle: String = if (section.title.isNullOrEmpty()) "..." else section.title
                    groupedList.add(ExploreViewItem(sectionTitle, section.groupid, buildGroupItems(section.sections)))
                }
            }
        }
        groups = groupedList
        // The whole page set may change, so every item is refreshed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = groups.size

    /**
     * Must agree with onCreateViewHolder: 1 means the TV home view, 2 a list page.
     */
    override fun getItemViewType(position: Int): Int = if (groups[position].groupId == "tv") 1 else 2

    private fun buildGroupItems(configSections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items = ArrayList<ContentDrawerListItem>()
        // LinkedHashMap keeps subheads in first-seen order, and a null subhead is a key of its
        // own.
        val groupedBySubhead = LinkedHashMap<String?, ArrayList<ConfigSection>>()
        for (section in configSections) {
            val subhead = section.subhead
            var sectionList = groupedBySubhead[subhead]
            if (sectionList == null) {
                sectionList = ArrayList()
                groupedBySubhead[subhead] = sectionList
            }
            sectionList.add(section)
        }

        // Sections with an empty-string subhead are the brick candidates; those without a brick
        // are dropped from the page.
        val lookForMediaNow = groupedBySubhead.remove("")
        if (lookForMediaNow != null) {
            val mediaNow: MutableCollection<ConfigSection> = ArrayList()
            for (section in lookForMediaNow) {
                if (section.brick != null) {
                    mediaNow.add(section)
                }
            }
            if (!mediaNow.isEmpty()) {
                // The copy is what linkBricks shrinks when it merges bricks.
                items.addAll(linkBricks(mediaNow.toMutableList()))
            }
        }

        // These two buckets always come first, in this order, under an upper-cased header in the
        // default locale. Sections without a remoteid are left out, and a bucket with none left
        // adds nothing.
        for (defaultGroup in arrayOf("Sections", "Publishers")) {
            val group = groupedBySubhead.remove(defaultGroup)
            if (group != null) {
                val sectionsWithRemoteId: MutableCollection<ConfigSection> = ArrayList()
                for (section in group) {
                    if (section.remoteid != null) {
                        sectionsWithRemoteId.add(section)
                    }
                }
                if (!sectionsWithRemoteId.isEmpty()) {
                    items.add(ContentDrawerListItemHeader(defaultGroup.uppercase(Locale.getDefault()), null))
                    items.addAll(sectionsWithRemoteId)
                }
            }
        }

        // The remaining buckets follow in first-seen order; the null-subhead bucket gets no
        // header, since the empty-string one was removed above.
        for ((subhead, value) in groupedBySubhead) {
            val sectionsWithRemoteId: MutableCollection<ConfigSection> = ArrayList()
            for (section in value) {
                if (section.remoteid != null) {
                    sectionsWithRemoteId.add(section)
                }
            }

            if (!sectionsWithRemoteId.isEmpty()) {
                if (subhead != null && subhead.isNotEmpty()) {
                    items.add(ContentDrawerListItemHeader(subhead.uppercase(Locale.getDefault()), null))
                }
                items.addAll(sectionsWithRemoteId)
            }
        }

        return items
    }
}
