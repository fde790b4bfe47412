/*
 * Draws a logo and an action button over a section's cover page, and routes the button's tap to
 * the menu for that kind of section. Both views start GONE, and bind sets the click handler, icon
 * and visibility. bind also records whether a personalize tip applies, which onPageOffsetChange
 * uses to show the tip when the page becomes active.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.boards.BoardActions
import app.boards.showMagazineSettingsMenu
import ads.UserCommsManager
import ads.findActivity
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.Favorites
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import paging.PageOffsetListener
import app.rx.LoggingDisposableObserver

class SectionCoverOverlayView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PageOffsetListener {
    private val logoView: ImageView
    private val actionButton: FLChameleonImageView
    private var showsTip = false
    private var dynamicFeed = false

    init {
        inflate(context, R.layout.section_cover_overlay, this)
        logoView = findViewById<ImageView>(R.id.page_overlay_logo)!!.also { it.visibility = View.GONE }
        actionButton = findViewById<FLChameleonImageView>(R.id.page_overlay_action_button)!!.also { it.visibility = View.GONE }
    }

    fun bind(section: Section, isVisible: Boolean) {
        actionButton.setOnClickListener { v: View? ->
            onOverlayClick(section, this@SectionCoverOverlayView, v)
        }

        // The action button is shown only for followed sections, dynamic feeds, or sections the
        // user owns.
        dynamicFeed = section.isFollowed
                || section.feedSection.dynamicFeed
                || FlipboardManager.instance.currentUser.isSectionOwnedByUser(section)

        // Special, custom and non-board search sections get the personalize icon on a square
        // backdrop, plus the tip. All others get a plain caret with no background.
        showsTip = section.isSpecialSection || section.isCustomSection
                || (section.isSearchSection && !section.isBoard)
        if (showsTip) {
            actionButton.setImageResource(R.drawable.ic_personalize)
            actionButton.setBackgroundResource(R.drawable.semi_transparent_square_overlay)
        } else {
            actionButton.setImageResource(R.drawable.ic_caret)
            actionButton.background = null
        }
        logoView.visibility = if (isVisible && section.isSpecialSection) View.VISIBLE else View.GONE
        actionButton.visibility = if (dynamicFeed) View.VISIBLE else View.GONE
    }

    /**
     * Shows the tip each time the page becomes active for a tip section, and returns active
     * unchanged.
     */
    override fun onPageOffsetChange(active: Boolean): Boolean {
        if (active && showsTip) {
            UserCommsManager.showPersonalizeTip(findActivity(), actionButton)
        }
        return active
    }

    /**
     * Branches are checked in order, so a magazine or board never reaches the customize branch,
     * and a section matching none does nothing. A magazine opens its settings only when
     * findMagazineByTargetOrFetch returns one.
     */
    private fun onOverlayClick(section: Section, overflow: SectionCoverOverlayView, v: View?) {
        if (section.isMagazine) {
            FlipboardManager.instance.currentUser.findMagazineByTargetOrFetch(section.feedSection.magazineTarget)?.let { magazine ->
                showMagazineSettingsMenu(
                    overflow.findActivity(), section, magazine,
                    UsageEvent.MethodEventData.overflow_menu, "home_carousel"
                )
            }
        } else if (section.isBoard) {
            BoardActions.showSectionActionsMenu(
                overflow.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isSpecialSection || section.isCustomSection || section.isSearchSection) {
            BoardCustomizePresenter.show(overflow.findActivity(), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.feedSection.dynamicFeed) {
            // The only option for a dynamic feed is hiding it from the carousel.
            OverflowMenu(overflow.context, v!!).apply {
                addItem(R.string.hide_permanently) { Favorites.optOutCarousel(section).subscribe(LoggingDisposableObserver()) }
            }.show()
        }
    }
}
