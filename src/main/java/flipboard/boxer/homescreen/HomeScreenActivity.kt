/*
 * Hosts the briefing home screen. onCreate builds a HomeScreenView presenter from the shared view
 * model, the tablet flag and the nav-from extra, then makes the presenter's root view the content.
 * The pause, resume, destroy and orientation callbacks forward to that presenter, so they rely on
 * onCreate having set it first. A subscription to onboarding events, bound to this activity's
 * lifetime, closes the screen and may open signup first. newIntent builds the intent that carries
 * the nav-from extra onCreate reads.
 */
package flipboard.boxer.homescreen

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.welnetix.WelnetixCardFactory
import app.briefing.items.BriefingManager
import app.briefing.items.HomeScreenView
import app.consent2.ConsentManager
import drawer.DrawerFilters
import flipboard.activities.ActivityViewModel
import flipboard.boxer.gui.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.rx.bindUntilDestroy
import app.onboarding.FirstLaunchManager
import app.onboarding.ShowOnboarding
import app.zalbenor.SwipeToHomeActivity
import app.util2.observeOnComputation

class HomeScreenActivity : SwipeToHomeActivity() {

    private lateinit var presenter: HomeScreenView

    /**
     * Last seen orientation; a change hides the presenter's floating views.
     */
    private var orientation: Int = 0

    /**
     * Lazy, so createViewModel and the presenter get the same instance; ViewModelProvider scoped
     * to this activity keeps it across configuration changes.
     */
    private val viewModel: HomeScreenViewModel by lazy {
        ViewModelProvider(this).get(HomeScreenViewModel::class.java)
    }

    override fun createViewModel(): HomeScreenViewModel = viewModel

    override fun getLayoutName(): String = "briefing_layout"

    override fun getSection(): Section = BriefingManager.getSection()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Other configuration changes, such as a keyboard change, keep the same orientation and
        // leave the floating views alone; only a switch such as portrait to landscape pauses them.
        if (orientation != newConfig.orientation) {
            presenter.pauseFloatingViews()
            orientation = newConfig.orientation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the stored value so the first configuration change compares against the real
        // orientation rather than the initial 0.
        orientation = resources.configuration.orientation

        setSwipeEnabled(true)
        usesDefaultTransition = false
        setEdgeToEdge(true)

        // Needs viewModel and the intent, so it is built after super.onCreate; a missing nav-from
        // extra becomes "unknown".
        presenter = HomeScreenView(
            activity = this,
            model = viewModel,
            isTablet = FlipboardManager.instance.isTablet,
            navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        )

        // The panel's sheets (the topic search) open in bottomSheetLayout, which then holds the panel.
        setBottomSheetEnabled(true)
        setContentView(presenter.rootView)

        // Leave the home screen once onboarding is requested, opening signup when needed
        FirstLaunchManager.loginResultSubject
            .events()
            .filter { it is ShowOnboarding }
            .map { it as ShowOnboarding }
            .observeOnComputation()
            .doOnNext {
                // Signup opens only when onboarding is wanted and Welnetix cards are unavailable;
                // every ShowOnboarding event finishes the activity either way.
                if (it.shouldShowOnboardingActivity && !WelnetixCardFactory.isAvailable(this)) {
                    LaunchActivity.launch(this, 0, "signup")
                }
                finish()
            }
            .bindUntilDestroy(this)
            .subscribe()
    }

    override fun onDestroy() {
        // The presenter is torn down before the activity's own destroy runs.
        presenter.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
        // post defers the consent check until the content view's queue runs it; if contentView is
        // null the check is skipped.
        contentView?.post { ConsentManager.tryRetrieveConsentStatus(this) }
    }

    class HomeScreenViewModel : ActivityViewModel(), DrawerFilters.FilterView {
        override var filter = DrawerFilters.Filter.ALL
        override var isCollapsed = false
        override var title: CharSequence = ""
        override var sourceType = DrawerFilters.SourceType.USER_DEFINED
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, navFrom: String): Intent {
            val intent = Intent(context, HomeScreenActivity::class.java)
            // This key must match the one onCreate reads, or navFrom falls back to "unknown".
            intent.putExtra("flipboard_nav_from", navFrom)
            return intent
        }
    }

}
