package flipboard.gui.section

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.service.Section

/**
 * Opens the section screen (flipboard.activities.SectionActivity) for a link to a section. The
 * factories take the link in the forms callers hold it; [parentSection] is the section the link
 * was shown in and [navigationContext] the ad it was part of, if any.
 */
class SectionLinkHandler(
    val remoteId: String,
    val feedType: String?,
    val title: String?,
    val service: String?,
    val imageUrl: String?,
    val navigationContext: Ad? = null,
    val parentSection: Section? = null,
) {

    /**
     * The intent for the section screen, with the extras it reads: the section id, where the user
     * came from and, when the link was shown in a section, that section's id.
     * [onBeforeBuildIntent] adds the caller's own extras last.
     */
    fun createIntent(context: Context, navFrom: String, onBeforeBuildIntent: Intent.() -> Unit = {}): Intent {
        val intent = Intent().setComponent(ComponentName(context, SECTION_ACTIVITY))
        intent.putExtra(EXTRA_SECTION_ID, remoteId)
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
        intent.putExtra(EXTRA_NAV_FROM_SECTION_ID, parentSection?.remoteId)
        intent.onBeforeBuildIntent()
        return intent
    }

    @JvmOverloads
    fun open(context: Context, navFrom: String, onBeforeBuildIntent: Intent.() -> Unit = {}) {
        context.startActivity(createIntent(context, navFrom, onBeforeBuildIntent))
    }

    fun navigate(context: Context, navFrom: String) = open(context, navFrom)

    /** Opens the section from a tile of [navFromSectionId]'s feed: [navFromItemId] is the tile's item. */
    fun openLink(context: Context, navFrom: String, navFromSectionId: String? = null, navFromItemId: String? = null) = open(context, navFrom) {
        navFromSectionId?.let { putExtra(EXTRA_NAV_FROM_SECTION_ID, it) }
        navFromItemId?.let { putExtra("extra_nav_from_item_id", it) }
    }

    companion object {
        const val SECTION_ACTIVITY = "flipboard.activities.SectionActivity"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_NAV_FROM_SECTION_ID = "extra_nav_from_section_id"

        @JvmStatic
        fun build(link: ValidSectionLink): SectionLinkHandler =
            SectionLinkHandler(link.remoteid, link.feedType ?: link.type, link.title, link.service, link.image?.urlsBySize?.firstOrNull()?.second)

        @JvmStatic
        fun create(link: ValidSectionLink): SectionLinkHandler = build(link)

        /** A link shown on an item; [ad] is the item's ad and [parentSection] the section it is in. */
        @JvmStatic
        fun fromLink(link: FeedSectionLink, ad: Ad?, parentSection: Section?): SectionLinkHandler =
            SectionLinkHandler(link.remoteid, link.feedType ?: link.type, link.title, link.service, link.image?.smallestAvailableUrl, ad, parentSection)

        @JvmStatic
        fun fromSectionLink(link: FeedSectionLink): SectionLinkHandler = fromLink(link, null, null)

        fun fromSectionLink(link: ValidSectionLink): SectionLinkHandler = build(link)

        @JvmStatic
        fun fromSectionId(sectionId: String): SectionLinkHandler = SectionLinkHandler(sectionId, null, null, null, null)

        @JvmStatic
        fun fromSection(section: Section): SectionLinkHandler =
            SectionLinkHandler(section.remoteId, section.feedType, section.title, section.service, section.imageUrl)

        @JvmStatic
        fun from(tocSection: TocSection): SectionLinkHandler =
            SectionLinkHandler(tocSection.remoteid, tocSection.feedType, tocSection.title, tocSection.service, tocSection.imageUrl)

        @JvmStatic
        fun fromTocSection(tocSection: TocSection): SectionLinkHandler = from(tocSection)

        @JvmStatic
        fun fromSectionInfo(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionLinkHandler =
            SectionLinkHandler(remoteId, feedType, title, service, imageUrl)

        @JvmStatic
        fun fromSearchResultItem(item: SearchResultItem): SectionLinkHandler =
            SectionLinkHandler(item.remoteid, item.feedType, item.title, item.service, item.imageURL)

        /**
         * Makes a section that only this device has (made of [sidebar] and [items] given here, not
         * fetched), keeps it with the user's sections so it is found by its id, and links to it.
         */
        @JvmStatic
        @JvmOverloads
        fun createSyntheticSection(
            remoteId: String,
            feedType: String?,
            title: String?,
            sidebar: List<flipboard.model.SidebarGroup>?,
            items: List<flipboard.model.FeedItem>? = null,
        ): SectionLinkHandler {
            val section = flipboard.service.FlipboardManager.instance.user.getOrCreateSection(remoteId, title, null, "flipboard", null, false)
            section.tocSection.feedType = feedType
            section.isLocalOnly = true
            section.isSynthetic = true
            sidebar?.let { section.sidebarGroups = it }
            items?.let { section.items = it }
            return fromSection(section)
        }
    }
}
