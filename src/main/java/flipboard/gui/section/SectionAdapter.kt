package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.NoContentView
import flipboard.gui.section.item.StoryboardView
import flipboard.core.R
import flipboard.service.Section
import flipboard.space.TopicSpaceView

/**
 * The pages of a section's flip view, one [SectionPageView] for each [Group]: the page lays the group's items out in
 * the areas of its template, each drawn by the view [FeedItemViews] makes for it (a tap on an item goes to
 * [itemClickListener] with the item as the view's tag). With [showToolbar] the page's header holds the section's
 * toolbar: the title (which opens the section's menu, [openMenu], when tapped; the topic bar's up button returns to
 * the first page), the follow button where [followButtonEnabled],
 * and the section menu ([menuItemClickListener]); a section opened from another app gets the simple header. On the
 * first page a section with subsections shows its topic header with the subsections to switch to.
 */
class SectionAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: TopicSpaceView.SavedState?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    private val itemClickListener: View.OnClickListener,
    private val menuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onUpClick: (View?) -> Unit,
    private val openMenu: View.OnClickListener,
    private val onFlipAction: () -> Unit,
    private val navFrom: String,
    private val showToolbar: Boolean,
    private val followButtonEnabled: Boolean,
    private val launchedFromOtherApp: Boolean,
    private val tracker: SectionViewUsageTracker,
    private val inHomeCarousel: Boolean,
    private val showGroup: (Group) -> Unit,
) : FlipPagerAdapter() {
    private var groups: List<Group> = emptyList()

    fun setGroups(groups: List<Group>) {
        this.groups = groups.toList()
        notifyDataSetChanged()
    }

    fun getGroups(): List<Group> = groups

    /** A section with no pages yet shows one: the [NoContentView] (loading, offline, or why it holds nothing). */
    override val count: Int
        get() = if (groups.isEmpty()) 1 else groups.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (groups.isEmpty()) return instantiateNoContentPage(container)
        val group = groups[position]
        val page = SectionPageView(activity, group, section, parentSection, tracker, navFrom)
        for (item in group.items) {
            val itemView = FeedItemViews.createItemView(activity, item)
            if (itemView is StoryboardView) {
                // A storyboard's pages open their items with the page's listener; a swipe through them counts as a flip.
                itemView.setViewFlags(FeedItemViews.ViewFlags())
                itemView.setClickListeners(itemClickListener, onFlipAction)
                itemView.setSectionViewUsageTracker(tracker)
            }
            itemView.view.tag = item
            itemView.view.setOnClickListener(itemClickListener)
            page.addItemView(itemView)
        }
        page.setFirstPageInFeed(position == 0)
        page.bindItems()
        // Items hidden or muted before this page was built stand as flagged, as on a page that saw the mute.
        group.items.filter { section.isItemHidden(it) }.forEach { page.replaceItemWithFlagged(it, flipboard.core.R.string.story_hidden_label_title) }
        val links = subsections
        if (position == 0 && onSubsectionSelected != null && !links.isNullOrEmpty()) {
            page.showImagePageHeader()
        }
        if (showToolbar) {
            page.bindHeader(
                openMenu, menuItemClickListener, { onUpClick(it) }, launchedFromOtherApp, followButtonEnabled && !inHomeCarousel,
                null, links, subsectionsBarState, onSubsectionSelected,
            )
        }
        container.addView(page)
        return page
    }

    /** The one page of a section with no items: the [NoContentView] says why (loading, offline, or what the section is). */
    private fun instantiateNoContentPage(container: ViewGroup): View {
        val noContent = LayoutInflater.from(activity).inflate(flipboard.core.R.layout.section_no_content, container, false) as NoContentView
        noContent.section = section
        noContent.setLoading(section.isLoading)
        container.addView(noContent)
        return noContent
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
