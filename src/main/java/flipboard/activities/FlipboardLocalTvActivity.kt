/*
 * Shows a local TV section feed for a location the user picks from a list loaded off the main
 * thread. onCreate fetches the locations and fills the spinner. It then chooses the stored
 * selection, else a found local location, else the first entry, and builds a SectionFeedView and
 * follow button for that location's section. Choosing a different entry saves its index and
 * relaunches this activity, and the new instance's onStart finishes the older ones after a delay.
 * Later lifecycle callbacks are forwarded to the feed view, with refreshPending holding a resume
 * that arrives before the view exists.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import app.rx.LoggingDisposableObserver
import app.util2.getColorCompat
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import app.feed.SectionFeedView
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.SimpleOnItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import graphics.DrawableTinter
import ads.TvLocalLocations as LocalTvLocations

class FlipboardLocalTvActivity : FlipboardLocalTvActivityBase() {

    companion object Launcher {
        fun start(activity: Activity, overridePendingTransition: Boolean = false) {
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java).apply {
                // onStart of the new instance reads this extra and finishes every other instance
                // of this activity, so a relaunch replaces the old screen instead of stacking on
                // it.
                putExtra("should_finish_other_section_activities", true)
            }
            activity.startActivity(intent)
            if (overridePendingTransition) {
                // Zero for both animation resources turns off the transition, so switching
                // location looks like an in-place refresh.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Null until the locations load and a feed view is built, so callers must handle a null list.
     */
    fun getReportItems(): List<FeedItem>? = sectionFragment?.getFeedItems()
    override fun getScreenName() = "section"

    private val contentView: ViewGroup by bindView(R.id.local_tv_main)
    private val loadingView: ProgressBar by bindView(R.id.local_tv_loading)
    private val spinner: Spinner by bindView(R.id.local_tv_location_spinner)
    private val locationSelectorContainer: View by bindView(R.id.local_tv_location_selector_container)
    private val backButton: View by bindView(R.id.local_tv_back_button)
    private val followButton: FollowButton by bindView(R.id.local_tv_follow_button)
    private val viewModel: SectionFeedViewModel by lazy {
        ViewModelProvider(this).get(SectionFeedViewModel::class.java)
    }

    /**
     * Assigned only inside the locations callback. It stays null while loading, after an error, or
     * when the preferred index has no entry.
     */
    private var sectionFragment: SectionFeedView? = null
    /**
     * Set when onResume runs before the feed view exists. It is consumed once that view is built,
     * so the view starts in the loading state, and it is cleared on pause.
     */
    private var refreshPending = false
    /**
     * Lets onStart tell a restart from the first start, so onRestart reaches the feed view only
     * after an onStop.
     */
    private var stopped = false
    private var currentSection: Section? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setBottomSheetEnabled(true)
        setContentView(R.layout.local_tv)
        DrawableTinter.tint(loadingView.indeterminateDrawable, getColorCompat(this, R.color.brand_red))

        backButton.setOnClickListener {
            finish()
        }

        val navFromLaunch = "flipboard_tv_home"
        viewModel.setNavFrom(navFromLaunch)

        // The list is fetched on the IO scheduler and handled on the main thread, because both the
        // success and error callbacks change views.
        LocalTvLocations.getLocalLinksSingle()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext {
                loadingView.visibility = View.GONE

                // Prefer the selected location, then the default one, then the first entry
                val preferredId = if (LocalTvLocations.getSelectedIndex() > -1) {
                    LocalTvLocations.getSelectedIndex()
                } else if (LocalTvLocations.findLocalLocationIndex() > -1) {
                    LocalTvLocations.findLocalLocationIndex()
                } else {
                    0
                }

                spinner.apply {
                    adapter = ArrayAdapter(
                        this@FlipboardLocalTvActivity,
                        R.layout.tv_location_spinner_item,
                        it.map { s -> s.title },
                    ).apply {
                        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                    setSelection(preferredId)
                    onItemSelectedListener = object : SimpleOnItemSelectedListener() {
                        override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                            // The spinner can report its initial selection as well. Comparing with
                            // preferredId ignores that echo, so only a real change saves the index
                            // and relaunches.
                            if (pos != preferredId) {
                                LocalTvLocations.setSelectedIndex(pos)
                                LocalTvLocations.saveLocalLocation(pos)
                                // Relaunching without animation builds a fresh feed for the new
                                // location. The new instance finishes this one from its onStart.
                                start(this@FlipboardLocalTvActivity, true)
                            }
                        }
                    }
                }
                locationSelectorContainer.visibility = View.VISIBLE

                // With an empty list or an out-of-range index, such as stored index 5 with three
                // locations, no feed or follow button is set up and sectionFragment stays null.
                it.getOrNull(preferredId)?.also { location ->
                    val section = FlipboardManager.instance.currentUser
                        .getOrCreateSection(location.remoteId, location.title, null, location.service, null, false)
                    followButton.apply {
                        setSection(section)
                        setInverted(true)
                        from = navFromLaunch
                    }

                    val view = SectionFeedView(
                        this,
                        viewModel,
                        section,
                        navFromLaunch,
                        false,
                        false,
                    ).apply {
                        // The feed view gets the activity's saved-state bundle and attaches its
                        // own root view to the content container.
                        onCreate(b)
                        contentView.addView(rootView)
                        // Applies a resume that happened while the locations were still loading,
                        // then clears the flag so it runs only once.
                        if (refreshPending) {
                            refreshPending = false
                            setLoadingState(true, true)
                        }
                    }
                    sectionFragment = view
                    currentSection = section
                }
            }
            .doOnError {
                loadingView.visibility = View.GONE
            }
            .subscribe(LoggingDisposableObserver())
    }

    override fun onDestroy() {
        sectionFragment?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // currentSection is still null here if no feed was ever built.
        FlipboardManager.instance.detachSection(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        // A pause cancels any pending refresh and takes the feed out of its loading state.
        refreshPending = false
        sectionFragment?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        sectionFragment?.let {
            it.setLoadingState(true, true)
        } ?: run {
            // There is no feed view yet, so the refresh is deferred to the moment the view is
            // built in the locations callback.
            refreshPending = true
        }
    }

    override fun onStart() {
        super.onStart()
        intent.let { i ->
            if (i.getBooleanExtra("should_finish_other_section_activities", false)) {
                // After 300 ms, every other instance of this activity is finished. The extra is
                // then removed so a later onStart does not repeat this.
                FlipboardManager.instance.postDelayed(300) {
                    FlipboardActivity.forEachActivityOfType(FlipboardLocalTvActivity::class.java) { activity ->
                        if (activity != this) {
                            activity.finish()
                        }
                    }
                    i.removeExtra("should_finish_other_section_activities")
                }
            }
        }
        if (stopped) {
            sectionFragment?.onRestart()
            stopped = false
        }
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }
}
