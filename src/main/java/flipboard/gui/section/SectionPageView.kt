/*
 * Lays out one page of a section feed as a ViewGroup. A fixed set of item views is placed by the
 * fractional areas of the group's template, with an optional section header and toolbar above them
 * and an overlay container that is bound once the template's item count is reached. Callers add
 * item views with addItemView, then bindItems binds data and padding, and bindHeader builds or
 * reuses a toolbar from flags set beforehand. onMeasure sets the portrait flag that onLayout and
 * drawScores read, and it measures items in one or two passes. Page-offset and impression
 * callbacks drive usage, ad and open-measurement tracking. Subscriptions started on attach swap
 * item views for flagged placeholders and refresh the toolbar's follow state.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import app.util2.ObjectPool
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.resolveAttrData
import app.util2.subscribeOnDefault
import app.util2.ColorUtils
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingAnimatable
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.FlaggedItemView
import flipboard.gui.section.item.PageboxView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.isOwnedBy
import flipboard.service.SocialService
import flipboard.space.TopicSpaceView
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialHelper
import flipboard.util.ImageManager
import flipboard.util.Logger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import app.json.toJson
import app.verification.VerificationTracker
import paging.PageOffsetListener
import app.rx.LoggingDisposableObserver
import app.rx.bindView
import ads.PageOffsetHelper
import ads.activityOf
import ads.formatTopicHeader
import ads.reportError
import java.util.concurrent.atomic.AtomicInteger

/**
 * One page of a section. The group supplies the template, items, pagebox and franchise data.
 * parentSection, when present, drives the topic bar. A null sectionViewUsageTracker skips all
 * view-usage reporting, and navFrom is passed on to follow buttons and the topic switcher.
 */
open class SectionPageView(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    private val navFrom: String,
) : ViewGroup(context), PageOffsetListener, FlippingAnimatable, PageOffsetHelper.ImpressionListener {

    /**
     * template and items come from the group and never change. Index i of items, of
     * itemViewHolders and of the template's area list all describe the same slot on the page.
     */
    val template: SectionPageTemplate = group.template
    val items: List<FeedItem> = group.items
    /**
     * Ordered like items and the template areas. When a flagged placeholder replaces a view, it
     * takes the same index so its slot does not move.
     */
    private val itemViewHolders: MutableList<FeedItemView> = ArrayList()
    /**
     * Maps each original item view to the flagged placeholder that replaced it, so
     * unmuteItemsFromDomain can put the original back.
     */
    private val flaggedViewHolders = HashMap<FeedItemView, FlaggedItemView>()
    /**
     * Stays true until setInvertedBackground or setHeaderBackground runs. bindHeader adds the top
     * gradient only while it is still true.
     */
    private var backgroundUnset: Boolean = true
    var layouts: Logger = Logger.create("layouts")
    private val scorePaint: Paint? = null
    val mgr: FlipboardManager = FlipboardManager.instance
    /**
     * Given this view as its impression listener. onPageOffsetChange forwards every activation
     * change to it.
     */
    private val pageOffsetHandler: PageOffsetHelper = PageOffsetHelper(this)
    /**
     * Counts the impression-bus events for the first item's flint ad since the last
     * trackImpression. onImpressionEnded reports the count.
     */
    private val itemViewCount = AtomicInteger(0)
    /**
     * Handles only the share button and returns false for every other menu item.
     */
    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { item -> onToolbarMenuItemClick(item) }
    /**
     * Added as child 0 in init, before the header and all item views. getChildDrawingOrder treats
     * it specially.
     */
    private val subViewContainer: ItemViewTypes = ItemViewTypes(context)
    var headerView: SectionHeaderView? = null

    /**
     * Set at the end of bindHeader. It picks which branch updateToolbarFollow takes, so it must be
     * assigned before that call.
     */
    private var paddingsApplied = false
    private var imagePageHeader = false
    private var sectionTileHeader = false
    /**
     * Set by showMagazineHeader. In bindHeader it selects the section header, an inverted toolbar
     * and the header follow button, and it forces the share button to show as an action.
     */
    private var pageboxPending = false
    private var magazineCover = false
    private var imagePage: Boolean = false
    private var videoPage: Boolean = false
    private var audioPage: Boolean = false
    private var sectionTilePage: Boolean = false
    /**
     * Set by all three show* methods. While true, a full-bleed page does not invert the toolbar
     * and gets no gradient.
     */
    private var showingPageHeader: Boolean = false
    private var firstPageInFeed: Boolean = false
    var fullBleed: Boolean = false
    var fullMargin: Boolean = false
    var scrubber: SectionScrubber? = null
    var alwaysHideSeparator: Boolean = false
    private var inverted: Boolean = false
    private var titleHidden: Boolean = false
    private var pageSubscription: Disposable? = null
    /**
     * Assigned in onPageOffsetChange only when the page becomes active and page padding is
     * enabled. onImpressionEnded reads its size.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Recreated by refreshOpenMeasurement after each bindItems and after each impression ends. It
     * stays null when the group has no verification data.
     */
    private var openMeasurementSession: VerificationTracker? = null
    private var sectionCoverPage: Boolean = false
    /**
     * Recomputed in each onMeasure. Template areas are looked up by this flag in measure, layout
     * and score drawing.
     */
    private var portrait = false

    /**
     * Child order after init is the container at 0, then the header at 1 when the header is not
     * hidden. Item views are appended later. Enabling custom drawing order lets
     * getChildDrawingOrder decide the paint order.
     */
    init {
        setWillNotDraw(false)
        addView(subViewContainer)
        if (!group.hideHeader) {
            val view = View.inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            headerView = view
            addView(view)
        }
        isChildrenDrawingOrderEnabled = true
    }

    /**
     * Re-evaluated on every read, so the AuthorLoaded handler can show the report-user item once
     * authorUserId is known.
     */
    private val reportUserVisibility: Boolean
        get() = section.isProfile && section.authorUserId != null

    /**
     * Used both to pick the views that take part in the shared-image-width pass and, in onMeasure,
     * to choose whose widths are averaged.
     */
    private fun hasFullWidthImageRight(item: FeedItem?, area: SectionPageTemplate.Area, itemViewValue: View): Boolean {
        // This is true only for an image-right PostItemView spanning the full width, on an
        // unnumbered page with more than one item.
        return item != null && itemViewValue is PostItemView && area.width == 1.0f && items.size > 1
                && !section.meta.numbered
                && itemViewValue.layout == PostItemView.ImageLayout.IMAGE_RIGHT
    }

    /**
     * Called from onPageOffsetChange each time the page becomes active on a group that uses a
     * pagebox. page_num carries the pagebox's insert index.
     */
    private fun logPageboxDisplay() {
        // No event is sent without a pagebox and its hints. number_items counts the pagebox items
        // after dropping nulls.
        val pagebox = group.pagebox ?: return
        val hints = pagebox.itemRenderHints ?: return
        UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.display_style, hints.type)
            set(UsageEvent.CommonEventData.page_num, pagebox.itemInsertIndex)
            set(UsageEvent.CommonEventData.type, pagebox.type)

            pagebox.items?.let {
                set(UsageEvent.CommonEventData.number_items, it.filterNotNull().size)
            }
        }.submit()
    }

    /**
     * Puts the original item views back in place of the flagged views whose item comes from [domain].
     */
    private fun unmuteItemsFromDomain(domain: String) {
        // Filtering into a separate list first means flaggedViewHolders is not modified while its
        // keys are being iterated. Items without a source domain never match.
        val unmutedViewHolders = flaggedViewHolders.keys.filter { it.item?.sourceDomain == domain }
        for (viewHolder in unmutedViewHolders) {
            val flaggedViewHolder = flaggedViewHolders[viewHolder] ?: continue
            val index = itemViewHolders.indexOf(flaggedViewHolder)
            // The original is inserted at the placeholder's index and then the placeholder is
            // removed. For example, with a placeholder at 2, the original goes to 2, pushes the
            // placeholder to 3, and its removal leaves the original at 2.
            itemViewHolders.add(index, viewHolder)
            itemViewHolders.remove(flaggedViewHolder)
            // The child index is read before the placeholder is removed, so the original view is
            // re-added at the same child position.
            val viewIndex = indexOfChild(flaggedViewHolder.view)
            removeView(flaggedViewHolder.view)
            addView(viewHolder.view, viewIndex)
            flaggedViewHolders.remove(viewHolder)
        }
    }

    /**
     * Sets the follow controls. When paddingsApplied is true and the user is anonymous, or the
     * section is not a followed topic, the follow button is bound and the personalize and unfollow
     * entries are hidden. Otherwise the follow button is gone, personalize shows only for topics
     * or favoritable sections, and unfollow shows only for a followed topic. For example, a
     * signed-in user on a followed topic skips the first branch and sees the unfollow item.
     */
    private fun updateToolbarFollow(toolbar: FLToolbar?, section: Section) {
        if (paddingsApplied) {
            if (mgr.currentUser.isAnonymous() || !section.isTopic || !section.isFollowed) {
                if (toolbar != null) {
                    // The current user's own copy of the section, found by remote id, is bound
                    // when one exists; otherwise the page's section is bound.
                    val sectionFromUser = mgr.currentUser.findSection(section.remoteId)
                    toolbar.bindFollowButton(sectionFromUser ?: section, navFrom)
                }
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisible(R.id.section_unfollow, false)
                return
            }
        }
        toolbar?.setFollowButtonVisibility(View.GONE)
        // Uses the user's copy of the section when one exists, so the follow and topic state match
        // the user's list.
        val sectionToUse = mgr.currentUser.findSection(section.remoteId) ?: section

        if (!sectionToUse.isTopic && !sectionToUse.isFavoritable) {
            toolbar?.hidePersonalizeButton()
        } else {
            toolbar?.setupPersonalizeButton(sectionToUse)
        }
        toolbar?.setMenuItemVisible(
            R.id.section_unfollow, sectionToUse.isTopic && sectionToUse.isFollowed
        )
    }

    /**
     * Replaces the view of [item] with a flagged placeholder showing [removedCustomTextId].
     */
    internal fun replaceItemWithFlagged(item: FeedItem, removedCustomTextId: Int) {
        // The loop does not stop at the first match, so every view holder whose item equals item
        // is replaced. count stays valid because each replacement removes one entry and adds one.
        val count = itemViewHolders.size
        for (i in 0 until count) {
            val viewHolder = itemViewHolders[i]
            val viewHolderItem = viewHolder.item
            if (viewHolderItem != null && viewHolderItem == item) {
                // Replace this item with flagged ui
                val replacementViewHolder = FlaggedItemView(context, this, R.layout.flagged_item)
                val removedTextView = replacementViewHolder.view.findViewById<View>(R.id.removed_text) as FLTextIntf
                removedTextView.setText(resources.getString(removedCustomTextId))

                // The placeholder is removed and reinserted at i so it keeps slot i and template
                // area i in measure and layout.
                itemViewHolders.remove(viewHolder)
                itemViewHolders.add(i, replacementViewHolder)

                // The child index is taken before removal so the placeholder is added back at the
                // same child position.
                val viewIndex = indexOfChild(viewHolder.view)
                removeView(viewHolder.view)

                addView(replacementViewHolder.view, viewIndex)
                // Keyed by the original view so unmuteItemsFromDomain can find and restore it.
                flaggedViewHolders[viewHolder] = replacementViewHolder
            }
        }
    }

    /**
     * Runs inside the observable built in onPageOffsetChange. First it reports the page's items to
     * the tracker, putting the referred item in place of a sponsored storyboard when refersTo is
     * set. Then it reports the similar items of each SimilarItemsView. Both steps are skipped when
     * no tracker was given.
     */
    private fun notifyItemsViewed(itemsPlusViews: List<Pair<FeedItemView, FeedItem>>) {
        // ViewUsage tracking for `frame` items
        sectionViewUsageTracker?.let { t ->
            val items = ArrayList<FeedItem>(itemsPlusViews.size)
            for ((_, item) in itemsPlusViews) {
                var usageItem = item
                if (usageItem.isSponsoredStoryboard) {
                    usageItem = usageItem.refersTo ?: usageItem
                }
                items.add(usageItem)
            }
            t.updateVisibleItems(items, section, navFrom)
        }

        // Impression tracking for similar items
        sectionViewUsageTracker?.let { d ->
            val itemViewsWithItems = itemsPlusViews.filter { it.first is SimilarItemsView }
            val similarItems = itemViewsWithItems.map { it.second }
            similarItems.forEach { d.trackItemsViewed(it.similarItems ?: emptyList(), it) }
        }
    }

    /**
     * Sizes each view from its area's fractions of width and height. A commonImageWidth of 0
     * measures every view. A nonzero value remeasures only full-width image-right posts and gives
     * them that width. For example, with a width of 1080 and an area at x 0.5 with width 0.5, the
     * left edge is 540 and the view gets exactly 540.
     */
    private fun measureItems(width: Int, height: Int, list: List<FeedItemView>, commonImageWidth: Int) {
        val enforceItemUniformWidth = commonImageWidth != 0
        val size = list.size
        for (i in 0 until size) {
            val viewHolder = list[i]
            val area = template.getAreas(portrait)[i]
            val item = items[i]
            val view = viewHolder.view
            if (enforceItemUniformWidth && !hasFullWidthImageRight(item, area, view)) continue
            val itemWidth = (area.getWidth(portrait) * width).toInt()
            var itemHeight = (area.getHeight(portrait) * height).toInt()
            // full bleed header covers area
            val newHeight = if (fullBleed && area.getY(portrait) == 0.0f) {
                val header = headerView
                val extendedHeight = if (header != null && header.visibility != View.GONE) {
                    itemHeight += header.measuredHeight
                    header.measuredHeight + height
                } else {
                    height
                }
                viewHolder.setContentTopPadding(headerView?.measuredHeight ?: 0)
                extendedHeight
            } else {
                height
            }
            val itemLeft = (area.getX(portrait) * width).toInt()
            val itemTop = (area.getY(portrait) * height).toInt()
            // The size is clamped to the space left to the right and below the area's origin. For
            // example, on a width of 1000, an area at x 0.7 with width 0.35 gets 300 instead of
            // 350.
            val minX = Math.min(width - itemLeft, itemWidth)
            val minY = Math.min(newHeight - itemTop, itemHeight)
            // The flagged label is sized from the final height before measure, so any text-size
            // change is in place for this pass.
            if (viewHolder is FlaggedItemView) {
                viewHolder.view.findViewById<View>(R.id.removed_text)?.let {
                    adjustFlaggedTextSize(it as TextView, minY)
                }
            }
            if (enforceItemUniformWidth) {
                (viewHolder as PostItemView).commonImageWidth = commonImageWidth
            }

            viewHolder.view.measure(
                View.MeasureSpec.makeMeasureSpec(minX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(minY, View.MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Subtracts the label's vertical margins from height, then shrinks only the hidden-story
     * label, and only when two lines at the default size do not fit. For example, a height of 100
     * with 20 of margins leaves 80, and a default size of 48 needs 96, so the small size is
     * applied in pixels. This method never sets the size back.
     */
    private fun adjustFlaggedTextSize(view: TextView, height: Int) {
        var height = height
        val marginLayoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        height -= marginLayoutParams.topMargin + marginLayoutParams.bottomMargin

        val defaultTextSize = activityOf().resources.getDimensionPixelSize(R.dimen.default_flagged_text_size)
        // shrink the hidden-story label when two lines of the default size don't fit
        if (view.text == resources.getText(R.string.story_hidden_label_title) && 2 * defaultTextSize > height) {
            val smallTextSize = activityOf().resources.getDimensionPixelSize(R.dimen.small_flagged_text_size)
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize.toFloat())
        }
    }

    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.section_share_button) {
            // The share origin depends on sectionCoverPage, which bindHeader sets. It reads
            // "magazine_header" on a section cover and "layout_nav_bar" on any other page.
            SocialHelper.shareSection(activityOf(), section, if (sectionCoverPage) "magazine_header" else "layout_nav_bar", null)
            return true
        }
        return false
    }

    /**
     * Sets the flags that make bindHeader use the section header with a pagebox follow button. It
     * must run before bindHeader to take effect. hideTitle also sets alwaysHideSeparator.
     */
    fun showMagazineHeader() {
        hideTitle()
        showingPageHeader = true
        pageboxPending = true
        alwaysHideSeparator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Records the choice, marks the background as set so bindHeader adds no gradient, and returns
     * the value it was given.
     */
    fun setInvertedBackground(value: Boolean): Boolean {
        inverted = value
        backgroundUnset = false
        val context = context
        setBackgroundColor(
            if (value) {
                context.getColorCompat(R.color.true_black)
            } else {
                context.resolveAttrData(R.attr.backgroundDefault)
            }
        )
        return value
    }

    /**
     * Sets the flags for a profile-style header and hides the separator. Like the other show*
     * methods, it must be called before bindHeader.
     */
    fun showSectionTile() {
        hideTitle()
        showingPageHeader = true
        sectionTileHeader = true
        alwaysHideSeparator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Sets the flags for an image page header. This makes bindHeader add section content to the
     * header and skip creating a toolbar.
     */
    fun showImagePageHeader() {
        hideTitle()
        showingPageHeader = true
        imagePageHeader = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * There are two regimes. On phones, pages with one item keep their padding. On multi-item
     * pages, only image or video items, or every item on a full-bleed page, get item_space on
     * their inner edges. On other devices each area gets outside padding on the page edges and
     * between padding inside, and media, section, audio and full-bleed image areas get none.
     */
    fun applyItemPadding(between: Int, outside: Int) {
        // Orientation comes from the resource configuration here, not from the portrait flag set
        // in onMeasure.
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val size = itemViewHolders.size
        val items = items
        if (mgr.isPhone) {
            if (items.size <= 1) {
                return
            }
            for (i in 0 until size) {
                val item = items[i]
                if (!fullBleed && !item.isImage && !item.isVideo) {
                    continue
                }
                val area = template.getAreas(isPortrait)[i]
                val view = itemViewHolders[i].view
                var left = view.paddingLeft
                val top = view.paddingTop
                var right = view.paddingRight
                val bottom = view.paddingBottom
                val offset = resources.getDimensionPixelSize(R.dimen.item_space)
                // Only the inner edges change. The top, bottom and outer-edge padding the view
                // already had are kept.
                if (area.getX(isPortrait) > 0) {
                    left = offset
                }
                // A right edge just short of 1, such as 0.995, still counts as the page edge and
                // keeps its padding. A right edge at 0.5 gets item_space.
                if (area.getX(isPortrait) + area.getWidth(isPortrait) < 0.99) {
                    right = offset
                }
                view.setPadding(left, top, right, bottom)
            }
            return
        }
        for (i in 0 until size) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(isPortrait)[i]
            val item = items[i]
            // On phones, items without a type or images get no padding
            if (mgr.isPhone && (item.type == null || item.isImage)) {
                view.setPadding(0, 0, 0, 0)
            } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                if (item.type == null || item.isImage) {
                    view.setPadding(0, 0, 0, 0)
                }
            } else if (item.isVideo && mgr.isPhone || item.isSection || item.isAudio) {
                view.setPadding(0, 0, 0, 0)
            } else {
                // Exact float comparisons decide the edges. An area starting at 0 gets outside on
                // the left, an area whose x plus width equals 1 gets outside on the right, and
                // every other edge gets between.
                val left = if (area.getX(isPortrait) == 0f) outside else between
                val top = between
                val right = if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1f) outside else between
                val bottom = between
                view.setPadding(left, top, right, bottom)
            }
        }

        // On a full-bleed page, a first item that has a type and is not a post loses all padding,
        // overriding the rules above.
        if (fullBleed && items.isNotEmpty()) {
            if (items[0].type != null && !items[0].isPost) {
                val view = itemViewHolders[0].view
                val left = 0
                val top = 0
                val right = 0
                val bottom = 0
                view.setPadding(left, top, right, bottom)
            }
        }

        // Keeps the first view's top padding and clears the other three sides. It reads the first
        // view holder, so at least one item view must already have been added.
        if (fullMargin) {
            val view = itemViewHolders[0].view
            view.setPadding(0, view.paddingTop, 0, 0)
        }
    }

    /**
     * Subclasses can return false to skip the usage and ad-display tracking that
     * onPageOffsetChange does on activation. Pagebox logging still runs.
     */
    open fun isPagePaddingEnabled(): Boolean {
        return true
    }

    /**
     * Does nothing when the group carries no verification data. Otherwise it replaces any earlier
     * session with a new one.
     */
    fun refreshOpenMeasurement() {
        group.openMeasurementVerification?.let {
            openMeasurementSession = VerificationTracker.VerificationTrackerFactory.create(this, context, it)
        }
    }

    /**
     * Draws the page onto the flip canvas, then lets the scrubber draw its state for the given
     * page on top.
     */
    override fun drawForFlip(canvas: Canvas, page: Int) {
        draw(canvas)
        scrubber?.drawForPage(canvas, page)
    }

    /**
     * Children are drawn first, so the score overlay appears above them. It is drawn only when a
     * paint is set and the layouts logger is enabled.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (scorePaint != null && layouts.isEnabled) {
            drawScores(canvas, scorePaint)
        }
    }

    /**
     * On non-ad pages with a viewed URL, reports the time shown, the size of itemsOnPage and the
     * impression count. The count is read before the bus subscription is disposed. Then it ends
     * the verification session, destroys any native template ad and prepares a new session for the
     * next impression.
     */
    override fun onImpressionEnded(timeMs: Long) {
        if (group.pageType != Group.PageType.AD) {
            val viewedUrl = group.franchiseMeta?.item?.flintAd?.metric_values?.viewed
            if (viewedUrl != null) {
                AdRuntime.trackViewed(viewedUrl, timeMs, itemsOnPage.size, itemViewCount.get(), false)
            }
        }
        pageSubscription?.dispose()
        pageSubscription = null
        openMeasurementSession?.onSessionEnd()
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()

        refreshOpenMeasurement()
    }

    /**
     * For the child at position index, this returns childCount - 1 for the header, or for the
     * container on a headerless page. It returns childCount - 2 for the container when a header is
     * shown, and index - 1 for any other child. For example, children [container, item, item,
     * item, header] give 3, 0, 1, 2, 4.
     */
    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        val childAt = getChildAt(index)
        if (childAt !is SectionHeaderView) {
            if (childAt !is ItemViewTypes) {
                return index - 1
            }
            if (!group.hideHeader) {
                return childCount - 2
            }
        }
        return childCount - 1
    }

    /**
     * A section page shows a single page, so the current page is always 0.
     */
    fun getCurrentPage(): Int {
        return 0
    }

    open fun getPageCount(): Int {
        return 0
    }

    fun getView(): SectionPageView {
        return this
    }

    /**
     * Views beyond the template's item count are dropped with a warning. When the count is reached
     * exactly, the container is bound, or hidden on section tile pages, and the header becomes the
     * last child. For this reason fullBleed and setSectionTilePage must be set before the final
     * call.
     */
    fun addItemView(viewHolder: FeedItemView) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "Too many items added to page, max allowed: ${template.numberOfItems}")
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                subViewContainer.bind(
                    template, items, itemViewHolders, fullBleed
                )
            } else {
                subViewContainer.visibility = View.GONE
            }
            headerView?.let {
                bringChildToFront(it)
            }
        }
    }

    /**
     * Resets the count and subscribes to the impression bus, counting each event whose ad is the
     * same instance as the first item's flint ad. onImpressionEnded disposes this subscription.
     * The native ad impression fires only when the franchise ad has a native custom template ad.
     */
    override fun trackImpression() {
        itemViewCount.set(0)
        pageSubscription = AdRuntime.impressionBus
            .events()
            .doOnNext { ad ->
                val item = group.items.firstOrNull()
                // Identity comparison, so an equal but distinct ad object is not counted.
                if (ad === item?.flintAd) {
                    itemViewCount.incrementAndGet()
                }
            }
            .subscribe()
        group.franchiseMeta?.item?.flintAd?.let { flintAd ->
            if (flintAd.item.dfpNativeCustomTemplateAd != null)
                AdRuntime.trackImpression(
                    flintAd.impressionValue,
                    AdRuntime.ImpressionEvent.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    flintAd,
                    this
                )
        }

        // Starts the verification session and logs its impression. This requires an earlier
        // refreshOpenMeasurement to have created the session.
        openMeasurementSession?.let {
            it.onSessionBegin()
            it.onImpressionLogged()
        }
    }

    /**
     * Returns at once on pages without a header. It derives the separator and toolbar inversion
     * from flags set earlier and adds one kind of header. Unless the page is a magazine cover, or
     * the image header or topic bar was chosen, it then obtains a toolbar from the pool or by
     * inflating one and configures its menu, title and follow state.
     */
    fun bindHeader(
        mastheadClickListener: View.OnClickListener,
        extraMenuItemClickListener: Toolbar.OnMenuItemClickListener?,
        onUpClickListener: View.OnClickListener,
        simpleHeader: Boolean,
        showFollow: Boolean,
        toolbarPool: ObjectPool?,
        list: List<ValidSectionLink>?,
        spaceHeader: TopicSpaceView.SavedState?,
        onTopicsFollowed: ((ValidSectionLink) -> Unit)?,
    ) {
        val headerView = headerView ?: return

        // Precedence groups this as alwaysHideSeparator || (!fullBleed && imagePage).
        var hideSeparator = alwaysHideSeparator || !fullBleed && imagePage
        // The toolbar is inverted on an inverted background, or on a full-bleed page that shows no
        // page header. The pagebox and franchise branches below override this.
        var invertedToolbar = inverted || (fullBleed && !showingPageHeader)
        var createNewToolbar = !magazineCover
        if (createNewToolbar) {
            // Only the first matching case runs: image header, then section tile, then pagebox,
            // then franchise title, then the default.
            when {
                imagePageHeader -> {
                    createNewToolbar = false
                    headerView.addSectionContent(section, parentSection, navFrom, list, spaceHeader, onTopicsFollowed)
                }
                sectionTileHeader -> {
                    headerView.addProfileHeader(section)
                }
                pageboxPending -> {
                    headerView.addSectionHeader(section)
                    invertedToolbar = true
                }
                !group.franchiseMeta?.title.isNullOrBlank() -> {
                    headerView.addFranchiseHeader(section, group.franchiseMeta)
                    invertedToolbar = false
                    hideSeparator = true
                }
                else -> {
                    // The gradient is added only for an inverted toolbar on a full-bleed page
                    // whose background was never set, so light text stays readable over content.
                    if (invertedToolbar && !showingPageHeader && backgroundUnset) {
                        headerView.setBackgroundResource(R.drawable.top_text_gradient)
                    }

                    // A topic bar replaces the toolbar when a link list is given and the parent is
                    // a topic.
                    if (list != null && parentSection?.isTopic == true) {
                        createNewToolbar = false
                        val topicTitle = parentSection.title
                        val thisTopic = list.firstOrNull { it.remoteid == section.remoteId }
                        val thisTopicName = thisTopic?.title
                        // For example, a parent "Tech" with this section's link titled "AI" gives
                        // "Tech:\nAI". When the title is missing or the same as the parent's, the
                        // header shows just "Tech".
                        var headerTitle: CharSequence? = when {
                            thisTopicName != null && thisTopicName != topicTitle -> {
                                "$topicTitle:\n$thisTopicName"
                            }
                            else -> {
                                topicTitle
                            }
                        }
                        if (parentSection.isTopic) {
                            headerTitle = headerTitle?.formatTopicHeader()
                        }

                        headerView.showTopicBar(
                            headerTitle,
                            if (invertedToolbar) {
                                context.getColorCompat(R.color.white)
                            } else {
                                context.resolveAttrData(R.attr.textPrimary)
                            },
                            onUpClickListener
                        ) { _ ->
                            FastSectionSwitcher(
                                activityOf(),
                                section,
                                parentSection,
                                list,
                                onTopicsFollowed,
                            ).show()
                        }
                    }
                }
            }
        }

        if (createNewToolbar) {
            val currentUser = mgr.currentUser

            // Reuse a pooled toolbar with the same inversion
            val toolbar: FLToolbar? = toolbarPool?.items()
                ?.indexOfFirst { it is FLToolbar && it.isInverted() == invertedToolbar }
                ?.takeIf { it >= 0 }
                ?.let {
                    // The toolbar is removed from the pool so that no other page takes the same
                    // instance.
                    toolbarPool.items().removeAt(it) as FLToolbar
                }

            // A pooled toolbar that still has a parent is reported and then not used. The check
            // below inflates a new toolbar instead.
            if (toolbar != null && toolbar.parent != null) {
                reportError(
                    IllegalStateException("Somehow the toolbar already had a parent"),
                    "Type of parent is : ${toolbar.parent::class}"
                )
            }
            // Inflated with this view as the root so layout params are created, but not attached.
            // It is handed to headerView.toolbar at the end of this method.
            val toolbarToUse = if (toolbar == null || toolbar.parent != null) {
                // not yet created or is attached to parent
                val layoutId = if (invertedToolbar) R.layout.toolbar_inverted else R.layout.toolbar_regular

                (LayoutInflater.from(context).inflate(
                    layoutId, this, false
                ) as FLToolbar).apply {
                    if (extraMenuItemClickListener != null) {
                        addMenuItemClickListener(extraMenuItemClickListener)
                    }
                    addMenuResource(R.menu.section_screen)
                    // "To top" is hidden on the first page of the feed.
                    setMenuItemVisible(R.id.section_to_top, !firstPageInFeed)
                    setMenuItemVisible(R.id.section_flip_into, section.isShareable)
                    setMenuItemVisible(R.id.section_open_search, mgr.isTablet)
                    setMenuItemVisible(R.id.section_report_user, reportUserVisibility)
                    setCustomTitleView(R.layout.section_title_view)
                    bindSection(section)
                    // block user toggle
                    setMenuItemVisible(
                        R.id.section_block_user_toggle,
                        section.isProfile && section.authorUserId != null && !section.isCurrentUserSection()
                    )
                    // The block item's label switches between block and unblock according to the
                    // author's current block state.
                    val blockUserString = if (section.isAuthorBlocked()) R.string.unblock_user_with_name else R.string.block_user_with_name
                    setMenuItemTitle(R.id.section_block_user_toggle, this@SectionPageView.context.getString(blockUserString, section.title))
                    setNavigationOptions(true, simpleHeader, null)
                    if (simpleHeader) {
                        setMenuItemVisible(R.id.section_item_prominence_override, false)
                    } else {
                        // The prominence item's title shows the density chosen for this section.
                        val densityDisplayString = SettingsDensityActivity.getDensityDisplayString(SettingsDensityActivity.getDensity(section.remoteId), true)
                        val prominenceTitle = mgr.context.resources.getString(R.string.prominence_override_density_display) + ": " + densityDisplayString
                        setMenuItemTitle(R.id.section_item_prominence_override, prominenceTitle)
                    }
                }
            } else {
                // reuse toolbar
                toolbar
            }

            // Pagebox pages bind the header follow button. Other pages hide the commentary area.
            if (pageboxPending) {
                toolbarToUse.bindHeaderFollowButton(section, navFrom)
            } else {
                toolbarToUse.hideCommentary()
            }

            // The first item decides whether this is a cover page. The value is also used by the
            // share origin, the contributor item and paddingsApplied below.
            sectionCoverPage = items.firstOrNull()?.isSectionCover == true

            // isOverflow controls whether share shows as an action: for shareable, pagebox,
            // profile or topic sections.
            val isOverflow = section.isShareable || pageboxPending || section.isProfile || section.isTopic
            toolbarToUse.setMenuItemVisibleAsAction(
                R.id.section_share_button,
                isOverflow, 0
            )
            // A custom action view takes its own clicks, so those clicks are routed to
            // menuItemClickListener by hand.
            val item = toolbarToUse.menu.findItem(R.id.section_share_button)
            item.actionView?.setOnClickListener { _ ->
                menuItemClickListener.onMenuItemClick(item)
            }

            // Magazine owners have TOC permission. Only contributors without it, and only on the
            // cover page, see the remove-self item.
            val hasTOCPermission = section.isMagazine && section.isOwnedBy(mgr.currentUser)
            toolbarToUse.addMenuItemClickListener(menuItemClickListener)

            val isCurrentUserContributor = !hasTOCPermission && mgr.currentUser.isContributorSection(section)
            toolbarToUse.setMenuItemVisible(
                R.id.section_remove_self_as_contributor, sectionCoverPage && isCurrentUserContributor
            )

            toolbarToUse.setMenuItemVisibleAsAction(
                R.id.section_create_flip, section.isEditableBy(currentUser), 2
            )

            toolbarToUse.setMenuItemVisible(
                R.id.section_mute_user, sectionTileHeader && section.meta.profileSectionLink != null
            )

            // The title view is hidden when hideTitle ran earlier. With a simple header it gets no
            // click handling, logo or text setup.
            toolbarToUse.titleView?.let {
                it.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!simpleHeader) {
                    it.setOnClickListener(mastheadClickListener)
                    val titleView = it.findViewById<View>(R.id.header_title) as FLTextIntf
                    val meta = section.meta
                    // The light logo goes with the inverted, dark toolbar and the dark logo with
                    // the regular one.
                    val mastheadLogo = if (invertedToolbar) {
                        meta.mastheadLogoLight
                    } else {
                        meta.mastheadLogoDark
                    }
                    // A logo with a valid URL replaces the text title. Otherwise the title text is
                    // shown in white or the theme's primary color.
                    if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                        it.findViewById<FLMediaView>(R.id.header_title_image)!!.apply {
                            setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                            ImageManager.with(it.context).load(mastheadLogo).fit().into(this)
                            visibility = View.VISIBLE
                        }
                        titleView.setVisibility(View.GONE)
                    } else {
                        titleView.setText(section.title)
                        titleView.setTextColor(
                            if (invertedToolbar) {
                                it.context.getColorCompat(R.color.text_white)
                            } else {
                                it.context.resolveAttrData(R.attr.textPrimary)
                            }
                        )
                    }
                    // The drop arrow is hidden for local-only sections. Otherwise it is tinted to
                    // match the toolbar, and a click on it is forwarded to the title view so the
                    // masthead listener runs.
                    val editDrawable = it.findViewById<ImageView>(R.id.header_drop_arrow)!!
                    if (section.isLocalOnly) {
                        editDrawable.visibility = View.GONE
                    } else {
                        editDrawable.setColorFilter(
                            ColorUtils.colorFilterFor(if (invertedToolbar) Color.WHITE else it.context.resolveAttrData(R.attr.buttonDefault))
                        )
                        editDrawable.setOnClickListener { _ ->
                            it.performClick()
                        }
                    }
                }
            }
            toolbarToUse.setDividerEnabled(!hideSeparator)
            // currentUserBlocked is true for simple headers that are not section tile headers, and
            // it turns off the follow branch below.
            val currentUserBlocked = simpleHeader && !sectionTileHeader
            // True only when following was requested, the header is not blocked this way, the user
            // can follow the section and the page is not a cover. It must be set before
            // updateToolbarFollow, which reads it.
            paddingsApplied = (showFollow
                    && !currentUserBlocked
                    && section.canBeFollowedBy(currentUser) && !sectionCoverPage)
            updateToolbarFollow(toolbarToUse, section)
            // The toolbar is handed to the header only after it is fully configured.
            headerView.toolbar = toolbarToUse
        }
    }

    /**
     * Each stream is passed through bindView(this). Hide events flag items, feedback events
     * restore unmuted sources, and follow, metadata and author events refresh the toolbar.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val currentUser = mgr.currentUser
        // Replace removed items with flagged placeholders
        currentUser.hideEvents.stream.bindView(this).subscribe { o ->
            when (o) {
                is SocialService.HiddenItemEvent -> {
                    replaceItemWithFlagged(o.item, o.messageResId)
                }
                is SocialService.SourceMutedEvent -> {
                    // A muted source flags every group item that the section now reports as
                    // hidden.
                    val filteredItems = group.items.filter { section.isItemHidden(it) }
                    filteredItems.forEach { replaceItemWithFlagged(it, o.messageResId) }
                }
            }
        }

        // Only UNMUTED_SOURCE feedback with a known source domain restores views.
        currentUser.feedbackEvents.stream.bindView(this).subscribe { event ->
            if (event.message == SocialService.FeedbackReason.UNMUTED_SOURCE) {
                event.item.sourceDomain?.let {
                    unmuteItemsFromDomain(it)
                }
            }
        }

        // Follow changes are matched by remote id, so a change made on another copy of the same
        // section still refreshes this toolbar.
        SocialService.eventBus
            .events()
            .filter { it is FollowingChangedEvent }
            .map { it as FollowingChangedEvent }
            .bindView(this)
            .observeOnComputation()
            .doOnNext { e ->
                if (section.remoteId == e.section.remoteId) {
                    updateToolbarFollow(headerView?.toolbar, section)
                }
            }
            .subscribe(LoggingDisposableObserver())

        section.events.events()
            .bindView(this).filter { it is Section.Event.MetadataProcessed }.observeOnComputation()
            .subscribe {
                // The title is rewritten only when it is visible and its text differs, so a page
                // showing a logo keeps its hidden title view.
                val titleView: TextView? = headerView?.toolbar?.titleView?.findViewById(R.id.header_title)

                if (titleView != null && titleView.visibility == View.VISIBLE && titleView.text != section.title) {
                    titleView.text = section.title
                }

                updateToolbarFollow(headerView?.toolbar, section)
            }

        section.events.events()
            .bindView(this)
            .filter { it === Section.Event.AuthorLoaded }
            .observeOnComputation()
            .subscribe {
                // The author's id can arrive after bindHeader, so the report-user item is
                // re-evaluated when the author loads.
                headerView?.toolbar?.setMenuItemVisible(
                    R.id.section_report_user, reportUserVisibility
                )
            }
    }

    /**
     * Area fractions apply to the height left after the scrubber and header, and items are shifted
     * down by the header height. For example, with a height of 1800, no scrubber and a header of
     * 200, 1600 remains and an area at y 0.5 gets its top at 1000. A full-bleed top area starts at
     * 0, under the header. The sizes come from onMeasure.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top
        scrubber?.let { height -= it.measuredChildHeight }
        val headerHeight = headerView.let {
            if (it != null && it.visibility != View.GONE) it.measuredHeight else 0
        }
        height -= headerHeight
        for (i in itemViewHolders.indices) {
            val itemViewValue = itemViewHolders[i].view
            val area = template.getAreas(portrait)[i]
            val itemViewLeft = (area.getX(portrait) * width).toInt()
            val fullBleedPadding = if (fullBleed && area.getY(portrait) == 0.0f) {
                // if full bleed and on the top of the view, allow it to be underlapped by the header
                0
            } else {
                (area.getY(portrait) * height).toInt() + headerHeight
            }
            itemViewValue.layout(
                itemViewLeft,
                fullBleedPadding,
                itemViewLeft + itemViewValue.measuredWidth,
                fullBleedPadding + itemViewValue.measuredHeight
            )
        }
        headerView.let {
            if (it != null && it.visibility != View.GONE) {
                it.layout(0, 0, width, it.measuredHeight)
            }
        }
        subViewContainer.layout(0, 0, subViewContainer.measuredWidth, subViewContainer.measuredHeight)
    }

    /**
     * The scrubber is measured only while its measured height is 0. The header gets the exact
     * width and an unspecified height. For example, at 1080 by 1920 with a header of 200,
     * verticalOffset is 1720 and portrait is true.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        var verticalOffset = height
        scrubber?.let {
            if (it.measuredHeight == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            verticalOffset -= it.measuredChildHeight
        }
        val headerHeight = headerView.let {
            if (it != null && it.visibility != View.GONE) {
                it.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.UNSPECIFIED)
                )
                it.measuredHeight
            } else {
                0
            }
        }
        verticalOffset -= headerHeight
        // portrait is true when the width is less than the height left after the scrubber and
        // header. Every template area lookup in measure, layout and score drawing uses this flag.
        portrait = width < verticalOffset
        // The first pass passes 0, which measures every view with its own image width.
        measureItems(width, verticalOffset, itemViewHolders, 0)
        val size = itemViewHolders.size
        var wideHeadlines = 0
        var fullWidthHeadlineCount = 0
        // Reads commonImageWidth from each qualifying PostItemView after the first pass and counts
        // those views.
        for (i in 0 until size) {
            val itemViewValue = itemViewHolders[i].view
            val area = template.getAreas(portrait)[i]
            val item = items[i]
            if (hasFullWidthImageRight(item, area, itemViewValue)) {
                wideHeadlines += (itemViewValue as PostItemView).commonImageWidth
                fullWidthHeadlineCount++
            }
        }
        // The second pass runs only when two or more image-right headlines qualify. It remeasures
        // just those PostItemView views with the average of their image widths, so their images
        // line up. For example, widths 300 and 340 give 320. The first pass passes 0, which
        // measures every item without a shared width.
        if (fullWidthHeadlineCount > 1) {
            // Integer division, so widths 301 and 340 average to 320.
            measureItems(width, verticalOffset, itemViewHolders, wideHeadlines / fullWidthHeadlineCount)
        }
        subViewContainer.setSubViewsOrientation(portrait)
        // The container is measured at the full spec height, not at the height left after the
        // header.
        subViewContainer.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )

        // The page reports the full spec size, including scrubber and header space.
        setMeasuredDimension(width, height)
    }

    /**
     * Every change is forwarded to pageOffsetHandler. On activation with padding enabled, it
     * builds itemsOnPage, where a list item adds its referring items in place of itself. It pairs
     * itemsOnPage with the views by position, reports them, and fires display metrics. zip stops
     * at the shorter list, so 3 views and 5 items give 3 pairs. The method returns the active flag
     * it was given.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        pageOffsetHandler.onPageOffsetChange(active)
        if (active && isPagePaddingEnabled()) {
            // List items contribute the items they refer to
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    val referredByItems = item.referredByItems
                    if (referredByItems != null) {
                        itemsOnPage.addAll(referredByItems)
                    }
                } else {
                    itemsOnPage.add(item)
                }
            }
            val viewsWithItems: Observable<List<Pair<FeedItemView, FeedItem>>> = Observable.just(
                itemViewHolders.zip(itemsOnPage)
            )
            viewsWithItems.subscribeOnDefault()
                .doOnNext { notifyItemsViewed(it) }
                .subscribe(LoggingDisposableObserver())

            // Uses the item's own display metric, falling back to the referred item's. Items with
            // neither are dropped.
            val adTrackingIds = itemsOnPage.mapNotNull { item ->
                var adMetricValues: String? = item.metricValues?.display
                if (item.metricValues == null || adMetricValues == null) {
                    adMetricValues = item.refersTo?.metricValues?.display
                }
                adMetricValues
            }

            adTrackingIds.forEach { id ->
                AdRuntime.trackEvent(id, null, false, false)
            }
        }
        // Pagebox logging runs on every activation, whether or not page padding is enabled.
        if (active && group.isPageboxUsed()) {
            logPageboxDisplay()
        }

        return active
    }

    /**
     * Binds each item to the view at the same index and reports any item without a view. Pagebox
     * views also get the group's pagebox. Padding is then applied, and a new verification session
     * is prepared. It must run after all addItemView calls, and the page-type setters must be
     * called before it.
     */
    fun bindItems() {
        val size = items.size
        val childCount = itemViewHolders.size
        for (i in 0 until size) {
            val feedItem = items[i]
            if (i < childCount) {
                val feedItemView = itemViewHolders[i]
                feedItemView.bind(parentSection, section, feedItem)
                if (feedItemView is PageboxView) {
                    feedItemView.setPagebox(group.pagebox)
                }
            } else {
                reportError(
                    IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                    items.toJson() + "\n\nnumber of items = $size" + "\nnumber of itemViewHolders = $childCount"
                )
            }
        }
        // Image, video and audio pages use one margin for both the between and outside padding.
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(
                resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin),
                resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin)
            )
        } else {
            applyItemPadding(
                resources.getDimensionPixelSize(R.dimen.section_item_between),
                resources.getDimensionPixelSize(R.dimen.section_item_outside)
            )
        }

        refreshOpenMeasurement()
    }

    fun setAudioPage(value: Boolean) {
        audioPage = value
    }

    open fun setCurrentPage(page: Int) {}

    fun setFirstPageInFeed(value: Boolean) {
        firstPageInFeed = value
    }

    /**
     * Sets a custom color and marks the page as inverted, which makes bindHeader use the inverted
     * toolbar and skip the gradient.
     */
    fun setHeaderBackground(color: Int) {
        inverted = true
        backgroundUnset = false
        setBackgroundColor(color)
    }

    fun setImagePage(value: Boolean) {
        imagePage = value
    }

    fun setMagazineCoverPage(value: Boolean) {
        magazineCover = value
    }

    open fun setNextViewIndex(index: Int) {}

    fun setSectionTilePage(value: Boolean) {
        sectionTilePage = value
    }

    fun setVideoPage(value: Boolean) {
        videoPage = value
    }

    /**
     * The height excludes the action bar, and scoring stops at the last view holder.
     * Group.computeScore writes its reasons into sb, and the text is drawn 50 pixels in from each
     * view's left edge at its vertical middle.
     */
    protected open fun drawScores(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }

        val width = canvas.width
        val height = canvas.height - resources.getDimensionPixelSize(R.dimen.action_bar_height)

        val areas = template.getAreas(portrait)
        for (i in 0 until areas.size) {
            if (i >= itemViewHolders.size) break
            val viewHolder = itemViewHolders[i]
            val item = items[i]

            val area = areas[i]
            val sb = StringBuilder()
            val score = Group.computeScore(width, height, area, section, item, portrait, sb)
            canvas.drawText(
                "Score: $score why: $sb",
                viewHolder.view.x + 50,
                viewHolder.view.y + viewHolder.view.height / 2,
                textPaint
            )
        }
    }

    /**
     * Records the choice so that a toolbar built later by bindHeader hides its title. It also
     * hides the title of a toolbar that already exists and turns the separator off.
     */
    fun hideTitle() {
        titleHidden = true
        val titleView: View? = headerView?.toolbar?.titleView
        titleView?.visibility = View.GONE
        alwaysHideSeparator = true
    }
}
