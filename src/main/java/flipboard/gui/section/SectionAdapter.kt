package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.NoContentView
import flipboard.service.Section
import flipboard.space.TopicSpaceView

/**
 * The pages of a section's flip view, one for each [Group]: with [showToolbar], a toolbar on top
 * (the section's title, which returns to the first page when tapped, the section menu button and
 * the section menu), on the first page the subsections to switch to, then the page's items, each
 * drawn by the view [FeedItemViews] makes for it, which share the page's height. A tap on an item
 * goes to [itemClickListener] with the item as the view's tag.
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
    private val onTitleClick: (View?) -> Unit,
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
        val page = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        if (showToolbar) {
            page.addView(createToolbar(), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val links = subsections
        if (position == 0 && onSubsectionSelected != null && !links.isNullOrEmpty()) {
            page.addView(createSubsectionsBar(links), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        for (item in groups[position].items) {
            val itemView = FeedItemViews.createItemView(activity, item)
            itemView.bind(parentSection, section, item)
            itemView.view.tag = item
            itemView.view.setOnClickListener(itemClickListener)
            page.addView(itemView.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        container.addView(page)
        return page
    }

    private fun createToolbar(): Toolbar = Toolbar(activity).apply {
        id = R.id.section_toolbar
        title = section.title
        setOnClickListener { onTitleClick(it) }
        setNavigationIcon(android.R.drawable.ic_menu_more)
        setNavigationOnClickListener(openMenu)
        inflateMenu(R.menu.section_screen)
        menu.findItem(R.id.section_unfollow)?.isVisible = (parentSection ?: section).isFollowed
        menu.findItem(R.id.section_remove_self_as_contributor)?.isVisible = section.isMagazine
        val profile = section.isProfile
        menu.findItem(R.id.section_block_user_toggle)?.isVisible = profile
        menu.findItem(R.id.section_report_user)?.isVisible = profile
        menu.findItem(R.id.section_mute_user)?.isVisible = profile
        setOnMenuItemClickListener(menuItemClickListener)
    }

    private fun createSubsectionsBar(links: List<ValidSectionLink>): View {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        for (link in links) {
            row.addView(TextView(activity).apply {
                text = link.title
                setPadding(padding, padding, padding, padding)
                setOnClickListener { onSubsectionSelected?.invoke(link) }
            })
        }
        return HorizontalScrollView(activity).apply {
            addView(row)
            subsectionsBarState?.let { state -> post { scrollTo(row.getChildAt(state.firstVisiblePosition)?.left ?: 0, 0) } }
        }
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
