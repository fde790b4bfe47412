package search

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.briefing.items.TopicSearchPresenter
import flipboard.activities.FlipboardActivity
import flipboard.gui.PageView

/**
 * The home screen's search tab: a search of topics to follow ([TopicSearchPresenter]), made when the tab is
 * first entered (it loads its recommendations then).
 */
class SearchPresenter(private val activity: FlipboardActivity, parent: ViewGroup, initialTargetSubTabId: String?) : PageView {
    private var topicSearch: TopicSearchPresenter? = null

    override val view: FrameLayout = FrameLayout(activity)

    override fun onEnter(pageId: String?, navFrom: String?) {
        if (topicSearch == null) {
            topicSearch = TopicSearchPresenter(activity, navFrom ?: "bottom_nav_search", requireAccount = false).also { view.addView(it.view) }
        }
    }

    override fun onHidden() {}

    /** Tapping the tab again shows the results again, marking the topics the user follows now. */
    fun refreshQuery(subTabId: String?) = topicSearch?.notifyTopicsChanged()
}
