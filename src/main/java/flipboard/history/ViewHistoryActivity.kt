/*
 * Shows the view history screen by handing its content, back presses and loading state to a
 * ViewHistoryPresenter built over the view history section. The presenter is created in onCreate,
 * and it must exist before any other callback uses it. Loading is switched on after creation and
 * on resume, and off on pause, always with force.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import history.HomeCarouselState

class ViewHistoryActivity : FlipboardActivity() {

    /**
     * Created on first use from the activity's ViewModelProvider, so the presenter and
     * createViewModel share one instance.
     */
    private val viewModel: HomeCarouselState by lazy { ViewModelProvider(this).get(HomeCarouselState::class.java) }
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter
    override fun createViewModel() = viewModel

    override fun getScreenName() = "view_history"

    override fun onBackPressed() {
        // The presenter gets the first chance to handle back. The activity closes only when the
        // presenter declines.
        if (!viewHistoryPresenter.handleBackPress()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"

        fun start(context: Context, navFrom: String) {
            context.startActivity(Intent(context, ViewHistoryActivity::class.java).also { it.putExtra(EXTRA_NAV_FROM, navFrom) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the intent carries no origin, as when the activity is started without start, the
        // origin is "unknown".
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)
        setBottomSheetEnabled(true)
        setContentView(viewHistoryPresenter.rootView)
        viewHistoryPresenter.onCreate(savedInstanceState)
        viewHistoryPresenter.setLoadingState(toLoad = true, force = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setLoadingState(toLoad = false, force = true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setLoadingState(toLoad = true, force = true)
    }
}
