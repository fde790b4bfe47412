/*
 * Shows a dark-themed, TV-oriented table of contents through a lazily built TocView, with search
 * and editing hidden and sections filtered by SectionVisibilityFilter. TocState, fetched from
 * ViewModelProvider via TocViewModelInitializer, is both the activity's view model and the
 * TocView's event listener, so filter, sort mode, expansion and search text live there. start
 * passes a navigation source extra, which onCreate reads, falling back to "unknown".
 */
package flipboard.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import core.R
import app.util2.getDrawableCompat
import flipboard.activities.FlipboardActivity
import flipboard.activities.ActivityViewModel
import toc.TocView
import toc.TocView.Filter
import toc.TocView.SortMode

class FlipboardTvTocActivity : FlipboardActivity() {
    /**
     * Lazy, so ViewModelProvider is queried only on first use, after the activity exists.
     */
    private val viewModel: TocState by lazy(TocViewModelInitializer(this))
    val tocView: TocView by lazy {
        TocView(
            context = this,
            eventListener = viewModel,
            forTv = true,
            finishActivityAction = FinishActivityAction(this),
            titleIcon = getDrawableCompat(R.drawable.toc_title_icon),
            showSearch = false,
            showEditButton = false,
            useDarkTheme = true,
            sectionVisibilityFilter = SectionVisibilityFilter,
        )
    }

    override fun createViewModel(): TocState = viewModel

    override fun getScreenName(): String = "flipboard_tv_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocView.view)
        tocView.show(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }

    /**
     * Defaults are all sections, user-defined order, collapsed, and empty search text.
     */
    class TocState : ActivityViewModel(), TocView.Listener {
        override var filter: Filter = Filter.ALL
        override var sortMode: SortMode = SortMode.USER_DEFINED
        override var expanded: Boolean = false
        override var searchText: CharSequence = ""
    }

    companion object {
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }
    }
}
