package flipboard.jira

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The base of the issue tracker's screens: they name their page, hear of the section's items they
 * were opened over, show progress while they talk to the tracker and may dim the status bar.
 */
abstract class JiraActivity : FlipboardActivity() {
    /** Whether the status bar is dimmed (low profile) while the screen shows. */
    var dimStatusBar = true

    abstract fun onItemsLoaded(section: Section?, items: List<FeedItem>?)

    abstract fun getLogPageName(): String

    override val pageName: String
        get() = getLogPageName()

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        if (dimStatusBar) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE
    }

    fun progressController(): ProgressBuilder = createProgressBuilder()

    fun dismissProgress() = dismissProgressDialog()
}
