/*
 * Lets the user choose up to ten topics for the Welnetix home cards and saves the choice when Done
 * is pressed. On create it asks the server which locales have editors' picks, then builds the
 * candidate sections. On first launch (no account) they come from stored picked topics, saved
 * cards and the locale's categories. Otherwise they come from the user's sections, rebuilt again
 * on each section-change event. applySections turns sections into rows, seeds the selection once,
 * and refreshes the adapter. Row switches and taps edit selectedTopics directly, while search in
 * first-launch mode edits selectedSections and reapplies them.
 */
package flipboard.boxer.welnetix

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.briefing.BriefingSections
import briefing.BriefingCategories
import app.welnetix.WelnetixCardManager
import app.welnetix.PickedTopics
import app.onboarding.FirstLaunchManager
import dialogs.AlertDialogFragment
import app.util2.ColorUtils.colorFilterFor
import app.util2.getDrawableCompat
import app.util2.resolveAttrData
import app.util2.observeOnMain
import app.util2.nullIfBlank
import app.util2.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.boxer.BoxerApplication
import flipboard.boxer.network.BoxerClient
import flipboard.briefings.app.R
import flipboard.core.R as CoreR
import flipboard.gui.TopicTagView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionsChangedEvent
import flipboard.service.SocialService
import flipboard.service.PreferencesStore
import app.json.JsonHelper
import prefs.PreferenceKey
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import app.briefing.items.TopicSearchPresenter
import ads.WelnetixStrings
import ads.getActivity
import java.util.concurrent.TimeUnit

class WelnetixCustomizeActivity : FlipboardActivity() {

    private val adapter = TopicAdapter()
    /**
     * Read once when the activity is constructed, so it fixes first-launch or signed-in mode for
     * the whole life of this screen.
     */
    private val firstLaunch = FlipboardManager.instance.currentUser.isAccountMissing
    /**
     * Previously saved cards; when non-empty, their enabled flags decide which topics start
     * selected.
     */
    private val editorsPicksTopics = WelnetixCardManager.getInstanceCardList()
    /**
     * Backing list for the adapter; the first entry is the placeholder shown as the header, so
     * topic rows start at position 1.
     */
    private var topicRows = emptyList<ListItem>()
    private var firstLaunchSections = emptyList<Section>()
    /**
     * Stays false if the locale request fails, so no editors' picks row is added then.
     */
    private var editorsPicksEnabled = false
    /**
     * Candidate sections in first-launch mode, not only chosen ones; the header search callback
     * adds to and removes from it.
     */
    private val selectedSections = mutableListOf<Section>()
    /**
     * What the switches show and what Done saves; the row handlers refuse to grow it past 10.
     */
    private var selectedTopics = emptyList<TocSection>()

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, WelnetixCustomizeActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setBottomSheetEnabled(true)
        touchEnabled = false

        setContentView(R.layout.activity_welnetix_customize)

        findViewById<RecyclerView>(R.id.welnetix_customize_topic_recycler_view)!!.apply {
            layoutManager = LinearLayoutManager(this@WelnetixCustomizeActivity, RecyclerView.VERTICAL, false)
            adapter = this@WelnetixCustomizeActivity.adapter
        }

        findViewById<View>(R.id.welnetix_customize_done_button)!!.apply {

            // Cards are updated, saved and then published in that order; with an empty selection
            // the saved cards are left untouched and the screen just closes.
            setOnClickListener { view ->

                if (selectedTopics.isNotEmpty()) {
                    val savedTopics = WelnetixCardManager.updateCardsForTopics(selectedTopics)
                    WelnetixCardManager.saveInstanceCards(savedTopics)
                    WelnetixCardManager.publishInstanceCards(view.getActivity(), savedTopics)
                }
                finish()
            }
        }

        // The list is only built once this request finishes, on success or error, because
        // refreshTopics runs from both callbacks.
        BoxerClient.client.getEditorsPicksLocales()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    editorsPicksEnabled = BoxerApplication.instance
                            .localeManager
                            .currentLocale in response.enabled
                    // editorsPicksEnabled must be set first because applySections reads it.
                    refreshTopics()
                }
                .doOnError { refreshTopics() }
                .subscribe(LoggingDisposableObserver())
    }

    override fun getScreenName() = "welnetix_home_customize"

    private fun refreshTopics() {

        if (firstLaunch) {
            selectedSections.clear()
            // A missing or blank preference, or JSON that does not parse, leaves
            // firstLaunchSections empty.
            val json = PreferenceKey.getString(PreferencesStore.getUserPreferences(), "welnetix_first_launch_topics")
            val result = JsonHelper.fromJson(json?.nullIfBlank(), PickedTopics::class.java)
            firstLaunchSections = result?.pickedTopics?.map { Section(it) } ?: emptyList()
            val firstLaunchIds = firstLaunchSections.map { it.remoteId }

            // Without saved cards the order is picked topics, then locale categories not among
            // them; e.g. picked [a, b] and categories mapping to a and c give [a, b, c].
            if (editorsPicksTopics.isEmpty()) {
                selectedSections.addAll(firstLaunchSections)

                BriefingSections
                        .getCategoryMapForLocale()
                        .filterNot { (_, remoteId) -> remoteId in firstLaunchIds }
                        .map { (key, value) -> Section(value, null, BriefingCategories.getCategoryTitle(this, key), null, null, false) }
                        .let { selectedSections.addAll(it) }
            } else {
                // With saved cards the order is card topics, then picked topics not yet present,
                // then categories not yet present, each deduplicated by remoteId.
                selectedSections.addAll(editorsPicksTopics.map { Section(it.remoteId, null, it.title, null, null, false) })

                firstLaunchSections
                        .filter { firstLaunchSection ->
                            selectedSections.none { it.remoteId == firstLaunchSection.remoteId }
                        }
                        .let { selectedSections.addAll(it) }

                BriefingSections
                        .getCategoryMapForLocale()
                        .filterNot { (_, remoteId) -> selectedSections.any { it.remoteId == remoteId } }
                        .map { (key, value) -> Section(value, null, BriefingCategories.getCategoryTitle(this, key), null, null, false) }
                        .let { selectedSections.addAll(it) }
            }
            // Passes the live mutable list, which later search updates change and reapply.
            applySections(selectedSections)
        } else {
            FlipboardManager.instance.currentUser.sections.let {
                applySections(it)
            }
            // Keeps the list in step with the user's sections until destroy; throttleLast delivers
            // only the latest event from each 300 ms window.
            SocialService.scopeEvents.events()
                    .filter { it is SectionsChangedEvent }
                    .bindUntilDestroy(this)
                    .throttleLast(300, TimeUnit.MILLISECONDS)
                    .observeOnMain()
                    .doOnNext {
                        applySections((it as SectionsChangedEvent).user.sections)
                    }
                    .subscribe()
        }
    }

    private fun applySections(sections: List<Section>) {
        val firstLaunchConfig = FirstLaunchManager.getFirstLaunchConfig()
        // Sections listed as topic-picker defaults in the first-launch config are dropped from the
        // rows; with no config nothing is dropped.
        val editorsPickIds = when {
            firstLaunchConfig != null && firstLaunchConfig.TopicPickerDefaultSections != null -> firstLaunchConfig.TopicPickerDefaultSections!!.map { it.remoteid }
            else -> emptyList()
        }
        // Sections without a title are left out, since a row has nothing to show for them.
        val updatedSections = sections
                .map { it.toTocSection() }
                .filterNot { it.remoteid in editorsPickIds }
                .filter { it.title != null }
                .toMutableList()

        // Editors' picks is put first when it is enabled for the current locale and not already present
        var editorsPicksSection: TocSection? = null
        if (editorsPicksEnabled && updatedSections.none { it.remoteid == "editorsPicks" }) {
            val section = TocSection("editorsPicks").apply {
                title = WelnetixStrings.getWelnetixEditorsPicks(this@WelnetixCustomizeActivity)
            }
            updatedSections.add(0, section)
            editorsPicksSection = section
        }

        // Selection is seeded only on the first build, so later calls from search or section
        // events keep the user's switches.
        if (topicRows.isEmpty()) {

            if (editorsPicksTopics.isNotEmpty()) {
                // Start with exactly the listed sections whose saved card is enabled; sections
                // with no matching card start unselected.
                val available = updatedSections.filter { topic ->
                    editorsPicksTopics.find { card -> card.remoteId == topic.remoteid }?.enabled == true
                }

                selectedTopics = available
            } else {
                if (editorsPicksSection != null) {
                    selectedTopics = selectedTopics.plus(editorsPicksSection)
                }
                // Editors' picks comes before the picked topics and the result is cut to 10; e.g.
                // an empty selection plus editors' picks and 12 picked topics keeps editors' picks
                // and the first 9.
                selectedTopics = selectedTopics.plus(firstLaunchSections.map { it.toTocSection() }).take(10)
            }
        }
        topicRows = listOf<ListItem>(PlaceholderItem()) + updatedSections.map { TocSectionItem(it) }
        // The whole list is replaced, so a full refresh is used.
        adapter.notifyDataSetChanged()
    }

    private inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only topic rows bind data; the header is configured once in its init.
            when (holder) {
                is TopicViewHolder -> holder.bind(topicRows[position] as TocSectionItem)
            }
        }

        // View type 0 is the header, every other type is a topic row
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            0 -> HeaderViewHolder(parent)
            else -> TopicViewHolder(parent)
        }

        override fun getItemCount() = topicRows.size

        override fun getItemViewType(position: Int) = topicRows[position].viewType
    }

    /**
     * Builds the search bar, title and subtitle once when the header view is created.
     */
    inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.welnetix_customize_header, parent, false)) {

        init {
            val searchBar = itemView.findViewById<TextView>(R.id.welnetix_customize_search_bar)!!
            searchBar.apply {
                val searchIcon = context.getDrawableCompat(CoreR.drawable.tabbar_search).apply {
                    // Tints the search icon with the theme's reduced-contrast button colour.
                    colorFilter = colorFilterFor(searchBar.getActivity().resolveAttrData(CoreR.attr.buttonReducedContrast))
                    // Bounds are needed because setCompoundDrawables draws with the drawable's
                    // existing bounds.
                    setBounds(0, 0, intrinsicWidth, intrinsicHeight)
                }
                setCompoundDrawables(searchIcon, null, null, null)
                compoundDrawablePadding = context.resources.getDimensionPixelSize(CoreR.dimen.spacing_16)
                hint = WelnetixStrings.getWelnetixSearchHint(parent.context)
                setOnClickListener { openSearch(this@WelnetixCustomizeActivity, this, this@HeaderViewHolder) }
            }

            itemView.findViewById<TextView>(R.id.welnetix_customize_title)!!.apply {
                text = WelnetixStrings.getWelnetixTitle(parent.context)
            }

            itemView.findViewById<TextView>(R.id.welnetix_customize_subtitle)!!.apply {
                text = WelnetixStrings.getWelnetixSubtitle(parent.context)
            }
        }

        /**
         * Search callback in first-launch mode. A chosen section goes to the front of the
         * candidates and the rows are rebuilt. selectedTopics is not reseeded because topicRows is
         * already non-empty.
         */
        fun onTopicUpdated(section: Section, isSelected: Boolean) {
            if (isSelected) {
                selectedSections.add(0, section)
            } else {
                selectedSections.remove(section)
            }
            applySections(selectedSections)
        }
    }

    private fun openSearch(activity: WelnetixCustomizeActivity,
                           searchBar: TextView,
                           headerViewHolder: HeaderViewHolder) {

        // Only in first-launch mode does search get the current ids and the update callback;
        // otherwise both are passed as null.
        val selectedIds = selectedSections.map(Section::remoteId)
        TopicSearchPresenter.show(headerViewHolder.itemView.getActivity(), TopicSearchPresenter(
                searchBar.getActivity(),
                "welnetix_home_customize",
                false,
                if (activity.firstLaunch) selectedIds else null,
                if (activity.firstLaunch) headerViewHolder::onTopicUpdated else null,
                true))
    }

    private inner class TopicViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.welnetix_customize_row_item, parent, false)) {

        private val topicTag: TopicTagView = itemView.findViewById(R.id.welnetix_customize_topic_tag)!!

        private val topicSwitch: SwitchCompat = itemView.findViewById(R.id.welnetix_customize_topic_switch)!!
        /**
         * Set by bind before the row can be clicked.
         */
        private lateinit var topicSection: TocSection

        init {

            // The switch has already toggled when this runs, so isChecked is the new state; at the
            // limit the toggle is undone.
            topicSwitch.setOnClickListener {

                if (topicSwitch.isChecked) {

                    // The limit is exactly 10, matching the cap applied when the selection is
                    // seeded.
                    if (selectedTopics.size == 10) {
                        showTopicLimitMessage()
                        topicSwitch.isChecked = false
                    } else {
                        selectedTopics = selectedTopics.plus(topicSection)
                    }
                } else {
                    selectedTopics = selectedTopics.minus(topicSection)
                }
            }

            // A tap anywhere on the row toggles the switch by hand and applies the same limit.
            itemView.setOnClickListener {

                if (topicSwitch.isChecked) {
                    topicSwitch.isChecked = false
                    selectedTopics = selectedTopics.minus(topicSection)
                } else {

                    if (selectedTopics.size == 10) {
                        showTopicLimitMessage()
                    } else {
                        topicSwitch.isChecked = true
                        selectedTopics = selectedTopics.plus(topicSection)
                    }
                }
            }
        }

        fun bind(topicRow: TocSectionItem) {
            topicSection = topicRow.tocSection
            topicSection.title?.let { topicTag.setTopicText(it) }

            // Matched by remoteid rather than identity, since selectedTopics may hold different
            // TocSection objects than the rows.
            topicSwitch.isChecked = selectedTopics.find { it.remoteid == topicSection.remoteid } != null
        }

        /**
         * Shown whenever an eleventh topic would be added.
         */
        private fun showTopicLimitMessage() {
            AlertDialogFragment().apply {
                setMessage(WelnetixStrings.getWelnetixTopicLimitMessage(this@WelnetixCustomizeActivity))
                setPositiveButton(CoreR.string.hint_flip_directions_dismiss)
                show(itemView.getActivity(), "welnetix_home_topics_limit")
            }
        }
    }
}
