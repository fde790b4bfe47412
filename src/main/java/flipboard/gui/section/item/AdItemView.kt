/*
 * Wraps an ad manager banner view in a feed item that centers the ad and can show a report menu
 * button at the bottom end. Full-bleed items fill the whole space the parent offers. The owner
 * must assign publisherAdView before binding or measuring, because bindFeedItem, onMeasure and
 * onLayout all read it. bindFeedItem attaches the ad only once. Page-offset callbacks then resume
 * or pause the ad and also pass the change to the PageOffsetHelper. trackImpression and
 * onImpressionEnded send the bound item's FlintAd tracking data through AdRuntime.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorRes
import ads.PageOffsetHelper
import app.boards.AdHelper
import app.util2.DisplayUtils
import app.util2.getColorCompat
import app.util2.isInDarkTheme
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.service.AdRuntime
import flipboard.service.FlipboardManager
import flipboard.service.Section
import paging.PageOffsetListener

class AdItemView(context: Context) : MarginViewGroup(context), FeedItemView, PageOffsetListener, PageOffsetHelper.ImpressionListener {

    lateinit var publisherAdView: AdManagerAdView
    private lateinit var feedItem: FeedItem
    private var initialized = false
    var fromBriefing = false

    var fullBleed = false

    /**
     * Holds the last pixel size applied to the ad view, starting at 0. onMeasure calls setAdSizes
     * only when this size changes, not on every measure pass.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0
    /**
     * When this is set before attachment, the view is hidden on attach. It stays GONE until
     * onPageOffsetChange(true) makes it visible again.
     */
    var flipping = false
    private val pageOffsetHelper = PageOffsetHelper(this)
    private val menuButton = ImageView(context)
    /**
     * Read once, at construction. When it is false, the button is never added, and
     * onAttachedToWindow keeps it GONE.
     */
    private val menuEnabled = AdHelper.isAdReportButtonEnabled()

    init {
        val itemVerticalHalfSpacing = resources.getDimensionPixelSize(R.dimen.spacing_8)
        @ColorRes val moreMenuColorId = if (context.isInDarkTheme()) {
            R.color.white
        } else {
            R.color.black
        }
        if (menuEnabled) {
            menuButton.setImageResource(R.drawable.ic_more_vert)
            menuButton.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            menuButton.setPadding(itemVerticalHalfSpacing, itemVerticalHalfSpacing, itemVerticalHalfSpacing, itemVerticalHalfSpacing)
            menuButton.imageTintList = ColorStateList.valueOf(context.getColorCompat(moreMenuColorId))
            addView(menuButton)
        }
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): AdItemView {
        return this
    }

    fun isFullBleedMode(): Boolean {
        return fullBleed
    }

    /**
     * Returns false for every offset, so this view never blocks an offset.
     */
    fun isOffsetBlocked(offset: Int): Boolean {
        return false
    }

    override fun trackImpression() {
        // Items without a flintAd track nothing.
        feedItem.flintAd?.let { flintAd ->
            AdRuntime.trackImpression(flintAd.impressionValue, AdRuntime.ImpressionEvent.IMPRESSION, flintAd.impression_tracking_urls, flintAd, null)
        }
    }

    override fun onImpressionEnded(viewedTime: Long) {
        feedItem.flintAd?.metric_values?.viewed?.let { viewedURLs ->
            AdRuntime.trackViewed(viewedURLs, viewedTime, null, null, fromBriefing)
        }
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) = bindFeedItem(previousSection, section, item)

    /**
     * Only the first call with a non-null item binds. A null item returns before initialized is
     * set, so a later call can still bind. Once bound, further calls are ignored and the item is
     * not replaced. The ad view's layout height comes from its ad size, or 0 when it has none, and
     * it gets a spacing_10 margin above and below. bind passes its second section here as
     * sectionForMenu, which is the section the report dialog receives.
     */
    fun bindFeedItem(section: Section?, sectionForMenu: Section?, feedItemToBind: FeedItem?) {
        if (initialized) {
            return
        }
        if (feedItemToBind == null) {
            return
        }
        feedItem = feedItemToBind

        fullBleed = feedItem.isMraidFullBleed

        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(publisherAdView.adSize?.height?.toFloat() ?: 0F, context))
        // Vertical margins around the ad view
        layoutParams.setMargins(layoutParams.leftMargin, resources.getDimensionPixelSize(R.dimen.spacing_10), layoutParams.rightMargin, resources.getDimensionPixelSize(R.dimen.spacing_10))
        publisherAdView.layoutParams = layoutParams
        addView(publisherAdView)

        menuButton.setOnClickListener { onMenuClicked(this, sectionForMenu, feedItemToBind, it) }

        initialized = true
    }

    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }
        // The menu shows only when it is enabled and the parent's context is a FlipboardActivity.
        // onMenuClicked makes the same check before it opens the report dialog.
        val activity = (parent as? View)?.context as? FlipboardActivity
        menuButton.visibility = if (menuEnabled && activity != null) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val myRight = r - l - paddingRight
        val myBottom = b - t - paddingBottom

        // Worked example: with no padding, r - l = 400 and an ad width with margins of 320 put the
        // ad's left edge at (400 - 320) / 2 = 40. The top is centered the same way, and the menu
        // button goes at the bottom end.
        val centerHorizontallyLeft = paddingLeft + (myRight - paddingLeft - MarginViewGroup.getWidthWithMargins(publisherAdView)) / 2
        val centerVerticallyTop = paddingTop + (myBottom - paddingTop - MarginViewGroup.getHeightWithMargins(publisherAdView)) / 2
        MarginViewGroup.layoutAtTop(publisherAdView, centerVerticallyTop, centerHorizontallyLeft, myRight, Gravity.START)
        MarginViewGroup.layoutAtBottom(menuButton, myBottom, paddingLeft, myRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val adWidth = publisherAdView.adSize?.width?.toFloat() ?: 0F
        val adHeight = publisherAdView.adSize?.height?.toFloat() ?: 0F
        // Full-bleed items take the whole size the parent offers. Other items use the ad size
        // converted with DisplayUtils.dpToPx, which is 0 when the ad view has no size.
        val width =
                if (fullBleed) {
                    MeasureSpec.getSize(widthMeasureSpec)
                } else {
                    DisplayUtils.dpToPx(adWidth, context)
                }
        val height =
                if (fullBleed) {
                    MeasureSpec.getSize(heightMeasureSpec)
                } else {
                    DisplayUtils.dpToPx(adHeight, context)
                }

        if (width != measuredWidth || height != measuredHeight) {
            measuredWidth = width
            measuredHeight = height
            // Only full-bleed ads get a new ad size, converted back to dp from the pixel size just
            // chosen.
            if (fullBleed) {
                publisherAdView.setAdSizes(
                    AdSize(
                        DisplayUtils.pxToDp(measuredWidth, context).toInt(),
                        DisplayUtils.pxToDp(measuredHeight, context).toInt()
                    )
                )
            }
        }

        // The ad view is always measured exactly at the cached size, whatever mode the parent
        // used.
        publisherAdView.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )

        // This local shadows the field. Under an UNSPECIFIED height, as in a scrolling list, the
        // item is as tall as the ad plus its margins and padding. Otherwise it takes the offered
        // height. The width always follows the offered width.
        val measuredHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            paddingTop + MarginViewGroup.getHeightWithMargins(publisherAdView) + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }


        measureChildWithZeroMargins(menuButton, widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    override fun onPageOffsetChange(offsetTo: Boolean): Boolean {
        // The helper is told first. The ad then resumes when its page is offset to, which also
        // clears the GONE set during a flip, and pauses otherwise. The flag is returned unchanged.
        pageOffsetHelper.onPageOffsetChange(offsetTo)
        if (offsetTo) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return offsetTo
    }

    /**
     * Nothing in this class calls this, so whoever discards the item must release the ad view
     * here.
     */
    fun destroyAdView() {
        publisherAdView.destroy()
    }

    companion object {
        /**
         * The dialog opens only when the parent's context is a FlipboardActivity; otherwise
         * nothing happens.
         */
        private fun onMenuClicked(itemView: AdItemView, section: Section?, feedItem: FeedItem, anchor: View) {
            val activity = (itemView.parent as? View)?.context as? FlipboardActivity
            if(activity != null) {
                AdHelper.showAdReportDialog(activity, section, feedItem, itemView)
            }

        }
    }
}
