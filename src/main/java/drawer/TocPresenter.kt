package drawer

import config.TocConfig
import flipboard.activities.FlipboardActivity
import flipboard.gui.PageView
import flipboard.gui.board.HomeCarouselActivity
import android.view.View

/**
 * The home screen's "Following" tab: the table of contents of the user's sections
 * ([flipboard.gui.personal.TocPresenter]), its first section (cover stories) shown when [showProfile].
 */
class TocPresenter(
    activity: FlipboardActivity,
    model: HomeCarouselActivity.Model,
    showProfile: Boolean,
    config: TocConfig,
    initialTargetSubTabId: String?,
) : PageView {
    private val toc = flipboard.gui.personal.TocPresenter(activity, config.showHeader, false, showFirstSection = showProfile)

    override val view: View
        get() = toc.view

    override fun onEnter(pageId: String?, navFrom: String?) = toc.onEnter(navFrom ?: "bottom_nav")

    override fun onHidden() = toc.onExit()

    /** Tapping the tab again fetches the sections anew. */
    fun refreshToc() = toc.refreshFromServer()
}
