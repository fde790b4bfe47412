/*
 * Flattens TV home content groups into one list of row items for a recycler view. populate walks
 * the groups in order: a group with a remote id becomes a header plus a video carousel from the
 * matching feed section, and a group with a subhead becomes a header plus grid rows built from
 * configSections. Video source URLs are collected across groups, so a video shown once is skipped
 * later. getItemViewType returns the enum ordinal and onCreateViewHolder maps it back through
 * values(), so the two must stay in step.
 */
package app.tv.home

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.toVideoItem
import flipboard.service.ConfigSettingsLoader
import flipboard.service.Section

class TvContentAdapter(private val context: Context, private val eventHandler: TvHomeView.ItemListener) : RecyclerView.Adapter<HomeViewHolder>() {
    enum class ViewType {
        GROUP_HEADER,
        ITEM_CAROUSEL_LARGE,
        ITEM_CAROUSEL_SMALL,
        SECTION_GRID_ROW,
        PUBLISHER_GRID_ROW,
        SECTION_ROW
    }

    private val items = arrayListOf<HomeItem>()

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // Both carousel types share one holder class, which receives the type to choose its size.
        return when (val type = ViewType.values()[viewType]) {
            ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            ViewType.ITEM_CAROUSEL_LARGE, ViewType.ITEM_CAROUSEL_SMALL -> CarouselViewHolder(parent, eventHandler, type)
            ViewType.SECTION_GRID_ROW -> SectionGridRowViewHolder(parent, eventHandler)
            ViewType.PUBLISHER_GRID_ROW -> PublisherGridViewHolder(parent, eventHandler)
            ViewType.SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
        }
    }

    /**
     * Replaces every row on each call; a group with neither a remote id nor a subhead, or whose
     * data yields nothing, adds no rows.
     */
    fun populate(contents: List<FlipboardTvContentGroup>, feedSections: List<Section>, configSections: List<ConfigSection>?) {
        items.clear()
        // Source URLs already placed in a carousel, so a later group drops those videos instead of
        // repeating them.
        val videoIds = mutableSetOf<String>()
        for (content in contents.withIndex()) {
            if (content.value.getRemoteId() != null) {
                val section = feedSections.firstOrNull { it.matchesId(content.value.getRemoteId()) }

                section?.let {
                    // Keeps videos that have not been shown yet and are not from the excluded
                    // domain, converts them, drops failed conversions, and then keeps at most the
                    // configured maximum.
                    val carouselItems = section.items
                            .asSequence()
                            .filter { it.isVideo() && !videoIds.contains(it.getSourceURL()) && it.getSourceDomain() != "youtube.com" }
                            .mapNotNull { it.toVideoItem(false) }
                            .take(ConfigSettingsLoader.getConfig().getFlipboardTVMaxItemsToShow())
                            .toList()

                    if (carouselItems.isNotEmpty()) {
                        videoIds.addAll(carouselItems.mapNotNull { it.getSourceURL() })

                        val sectionTitle = section.title ?: context.getString(R.string.placeholder_title)
                        items.add(GroupHeaderItem(sectionTitle, ValidSectionLink(section.remoteId, title = sectionTitle)))
                        // content.index counts every group, including subhead groups, so only a
                        // carousel from the very first group is large; if that group adds nothing,
                        // no carousel is large.
                        items.add(CarouselRowItem(carouselItems, section.remoteId, if (content.index == 0) ViewType.ITEM_CAROUSEL_LARGE else ViewType.ITEM_CAROUSEL_SMALL))
                    }
                }
            } else if (content.value.getSubhead() != null) {
                configSections?.let {
                    val subheadItems = it.filter { it.isInSubheadGroup(content.value.getSubhead()) }
                    if (subheadItems.isNotEmpty()) {
                        when (content.value.getSubhead()) {
                            "" -> {
                                items.add(GroupHeaderItem(context.getString(R.string.flipboard_tv_group_categories)))

                                // Rows of three, so seven sections give rows of 3, 3 and 1.
                                subheadItems.chunked(3) { rowSections ->
                                    items.add(SectionGridRowItem(rowSections.map { configSection ->
                                        val image = configSection.brick?.smallestAvailableUrl?.let { ValidImage.create(url = it) }
                                        ValidSectionLink(configSection.remoteid.toString(), title = configSection.title, image = image)
                                    }))
                                }
                            }
                            "Publishers" -> {
                                items.add(GroupHeaderItem(context.getString(R.string.flipboard_tv_group_publishers)))

                                // Rows of four, but publishers without a non-blank String remote
                                // id are dropped after chunking, so a row can hold fewer than four
                                // entries or be empty.
                                subheadItems.chunked(4) { rowPublishers ->
                                    items.add(PublisherGridItem(rowPublishers.mapNotNull { configSection ->
                                        val remoteId = configSection.remoteid as? String
                                        if (remoteId != null && !remoteId.isBlank()) {
                                            val title = configSection.title ?: context.getString(R.string.placeholder_title)
                                            val image = ValidImage.create(url = configSection.imageURL)
                                            ValidSectionLink(remoteId, title = title, image = image)
                                        } else {
                                            null
                                        }
                                    }))
                                }
                            }
                        }
                    }
                }
            }
        }
        // One full refresh, made only after all rows are built.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }
}
