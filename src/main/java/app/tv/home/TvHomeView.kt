/*
 * Builds the TV home screen. It inflates a layout with an optional logo and divider, a
 * pull-to-refresh wrapper and a vertical list fed by TvContentAdapter. A swipe, refresh or bind
 * starts a load. The load fetches the premium content guide and refreshes the configured sections,
 * zips the two results, and hands the groups, the sections and the "premium" group's sections to
 * the adapter. isRefreshing and the spinner are set together when a load starts and cleared
 * together when its stream ends. Taps inside rows come back through one ItemListener, which opens
 * items or section links.
 */
package app.tv.home

import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.rx.LoggingDisposableObserver
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import com.flipboard.data.models.ValidSectionLink
import items.ValidItem
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.core.R
import flipboard.gui.Presenter
import flipboard.gui.Refreshable
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionLinkHandler
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Displays the TV home screen.
 */
class TvHomeView(
        val activity: FlipboardActivity,
        shouldShowHomeLogo: Boolean
) : ConstraintLayout(activity), Refreshable, Presenter {
    /**
     * Callbacks used by row holders; the carousel and group header holders shown here call these
     * methods.
     */
    interface ItemListener {
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View)
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
    }

    /**
     * With attachToRoot true, inflate returns the root, so contentView is this view itself.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, this, true)
    private val listener: ItemListener
    private val adapter: TvContentAdapter
    private val swipeRefresh: SwipeRefreshLayout

    /**
     * Guards against overlapping loads, because swipe, refresh and bind can each start one.
     */
    private var isRefreshing: Boolean = false

    init {
        contentView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // The logo and the divider share one flag, so both are shown or both are hidden.
        contentView.findViewById<View>(R.id.flipboard_tv_home_logo)!!.visibility = if (shouldShowHomeLogo) {
            View.VISIBLE
        } else {
            View.GONE
        }
        contentView.findViewById<View>(R.id.flipboard_tv_home_divider)!!.visibility = if (shouldShowHomeLogo) {
            View.VISIBLE
        } else {
            View.GONE
        }

        listener = object : ItemListener {
            override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View) {
                // Looks up the tapped item's section through the current user, using the id the
                // row holder passed.
                val section: Section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
                SectionItemOpener.open(item, section, null, activity, false, itemView,
                        "flipboard_tv_home")
            }
            override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
                // A link whose remote id equals the configured local TV id opens the dedicated
                // local TV activity; every other link goes through SectionLinkHandler.
                if (sectionLink.remoteId == ConfigSettingsLoader.getConfig().flipboardTvLocalRemoteId) {
                    FlipboardLocalTvActivity.start(activity)
                } else {
                    SectionLinkHandler.build(sectionLink).open(activity, "flipboard_tv_home")
                }
            }
        }
        adapter = TvContentAdapter(activity, listener)

        swipeRefresh = contentView.findViewById<SwipeRefreshLayout>(R.id.flipboard_tv_home_swipe_refresh)!!.apply {
            setColorSchemeResources(R.color.brand_red)
            // Pull-to-refresh starts the same load as refresh and bind.
            setOnRefreshListener {
                loadContent()
            }
        }

        contentView.findViewById<RecyclerView>(R.id.flipboard_tv_home_recyclerview)!!.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            setAdapter(this@TvHomeView.adapter)
        }
    }

    private fun loadContent() {
        // A second request during a load is dropped rather than queued.
        if (isRefreshing) return

        isRefreshing = true
        swipeRefresh.isRefreshing = true

        // The configured groups drive both which sections are refreshed and how the adapter lays
        // out rows.
        val groups = ConfigSettingsLoader.getConfig().flipboardTvHomeContentsNoSub

        val contentGuideObservable = FlipboardManager.instance.apiClient.api.fetchPremiumContentGuide().subscribeOnIo()
        // Receives the refreshed sections, paired with the content guide once both are available
        val sectionsSubject = PublishSubject.create<List<Section>>().toSerialized()
        // zip emits only after both the guide and the refreshed sections arrive, pairing the first
        // of each. This subscription must come before refreshSections, because a PublishSubject
        // does not replay values emitted before a subscriber exists.
        Observable.zip(contentGuideObservable, sectionsSubject) { configContentGuide: ConfigContentGuide, sections: List<Section> ->
            configContentGuide to sections
        }
                .observeOnComputation()
                .doOnNext { (contentGuide, loadedSections) ->
                    val movies = contentGuide.sections?.firstOrNull { it.isGroup("premium") }?.sections
                    adapter.populate(groups, loadedSections, movies)
                }
                .doFinally { finishLoading() }
                .subscribe(LoggingDisposableObserver())

        // Groups without a remoteId are skipped and are not refreshed.
        val sections = groups.mapNotNull { it.remoteId?.let { FlipboardManager.instance.currentUser.getSectionById(it) } }
        // The refreshed sections are delivered into sectionsSubject, which feeds the zip above.
        FeedRefresher.refreshSections(sections, true, false, 30, null, mapOf(), null, sectionsSubject)
    }

    /**
     * Resets both flags together so that a later load is allowed again.
     */
    private fun finishLoading() {
        isRefreshing = false
        swipeRefresh.isRefreshing = false
    }

    override fun refresh(previousPage: String?, source: String?) {
        loadContent()
    }

    /** As a page of the explore tabs: shown, it loads the screen. */
    override fun bind(previousPage: String?, source: String?) = refresh(previousPage, source)

    /**
     * Nothing to clear; the next load replaces the adapter's content.
     */
    override fun reset() {}

    override fun getView(): View = contentView
}
