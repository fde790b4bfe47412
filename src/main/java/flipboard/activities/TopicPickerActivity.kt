/*
 * Runs the first-launch topic picker: it lists recommended topics in rows of four, lets the user
 * toggle topics on and off, and keeps the continue button disabled until
 * MIN_NUMBER_OF_BOARDS_TO_FOLLOW are picked. On each start, loadTopics cancels any earlier
 * request, shows a loading row and fetches boards. It then puts the branch topic, if there is one,
 * first and preselected, and switches the adapter to the list; onStop cancels the request. The
 * selection and the set of seen ids live in TopicPickerViewModel, which is shared by row binding,
 * the click listener, continue-button updates and exit tracking.
 */
package flipboard.activities

import ads.CrashReporter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.boards.TopicPickerRows
import app.boards.TopicTagRowLayout
import app.onboarding.FirstLaunchManager
import app.rx.LoggingDisposableObserver
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import branch.BranchProvider
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.getContextColor
import androidx.core.text.HtmlCompat
import android.text.method.LinkMovementMethod
import flipboard.service.ConfigSettingsLoader
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import messages.AppLogger

open class TopicPickerActivity : FlipboardActivity() {
    /**
     * Lazy, so branch status is read from the view model only when the first usage event is built,
     * at the end of onCreate.
     */
    private val usageCategory: UsageEvent.EventCategory by lazy {
        if (viewModel.isBranchUser) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
    }

    private val brandRedColor: Int by getContextColor(R.color.brand_red)
    private val brandRed50Color: Int by getContextColor(R.color.brand_red_50)

    /**
     * Protected and lazy, so subclasses and createViewModel share the one instance tied to this
     * activity.
     */
    protected val viewModel by lazy { ViewModelProvider(this).get(TopicPickerViewModel::class.java) }
    private lateinit var topicPickerAdapter: TopicPickerAdapter
    /**
     * Holds the in-flight topics request so that a retry or onStop can dispose it before another
     * one starts.
     */
    private var topicsDisposable: Disposable? = null
    private val retryButton: View by bindView(R.id.topic_picker_retry_button)
    private val loginButton: View by bindView(R.id.topic_picker_login_button)
    private val continueButton: IconButton by bindView(R.id.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(R.id.topic_picker_tos_and_privacy_policy)
    /**
     * Sent as nav_from on every usage event and passed to sign-up, login and launch; subclasses
     * override it.
     */
    protected open val navFrom = "firstlaunch"

    override fun getScreenName() = "topic_picker"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When account details are pending, sign-up is shown before the picker is laid out; the
        // picker is still built below.
        if (FirstLaunchManager.hasPendingAccountDetails()) {
            FirstLaunchManager.showSignUp(this, navFrom)
        }

        touchEnabled = false
        setContentView(R.layout.topic_picker)
        topicPickerAdapter = TopicPickerAdapter()
        findViewById<RecyclerView>(R.id.topic_picker_list)!!.let { rv ->
            rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rv.adapter = topicPickerAdapter
        }
        // Called once with an empty selection, so the button starts disabled with the "choose at
        // least" text.
        updateContinueButton()

        continueButton.setOnClickListener {
            // Passing false records the exit method as unknown rather than existing_user.
            trackExit(false)
            finishOnboarding()
        }

        loginButton.setOnClickListener {
            trackExit(true)
            // A completed sign-up or login skips finishOnboarding and goes straight to
            // continueToLaunch(true).
            AccountLoginActivity.Launcher.startLoginFlow(
                this, navFrom, shouldShowFirstLaunch = true, isLogin = true, requestCode = 24242
            ) { r -> if (r.isSignUpOrLoginCompleted) continueToLaunch(true) }
        }

        // The terms of use and privacy policy links open in the browser.
        legalInfoTextView.text = HtmlCompat.fromHtml(
            getString(R.string.topic_picker_legal_info, ConfigSettingsLoader.getConfig().termsOfUseURLString,
                ConfigSettingsLoader.getConfig().privacyPolicyURLString), HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // Without LinkMovementMethod the HTML links would render but would not respond to taps.
        legalInfoTextView.movementMethod = LinkMovementMethod.getInstance()

        UsageEvent.create(UsageEvent.EventAction.enter, usageCategory).apply {
            set(CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(CommonEventData.nav_from, navFrom)
        }.submit()
    }

    override fun onStart() {
        super.onStart()
        // Because onStop disposes the request, loading here refetches the list each time the
        // activity comes back to the foreground.
        loadTopics(topicPickerAdapter, false)
    }

    override fun onStop() {
        // Disposing here stops the subscription callbacks from touching the adapter and retry
        // button after the activity has stopped.
        topicsDisposable?.dispose()
        topicsDisposable = null
        super.onStop()
    }

    override fun createViewModel() = viewModel

    /**
     * number_items counts the distinct topics bound on screen; tap_count is the current selection
     * size, not the number of taps.
     */
    private fun trackExit(loggedIn: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, usageCategory).apply {
            set(CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(
                CommonEventData.method,
                (if (loggedIn) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
            )
            set(CommonEventData.number_items, viewModel.seenRemoteIds.size)
            set(CommonEventData.tap_count, viewModel.selectedTopics.size)
            set(CommonEventData.nav_from, navFrom)
            set(CommonEventData.success, 1)
        }.submit()
    }

    private fun updateContinueButton() {
        // With a minimum of 3: zero selected shows "choose at least 3", one selected shows "choose
        // 2 more", and three or more enables the button with the full brand red tint.
        if (viewModel.selectedTopics.size < MIN_NUMBER_OF_BOARDS_TO_FOLLOW) {
            continueButton.apply {
                setText(if (viewModel.selectedTopics.isEmpty()) {
                    getString(R.string.choose_at_least_n_to_continue, MIN_NUMBER_OF_BOARDS_TO_FOLLOW)
                } else {
                    getString(R.string.choose_n_more_to_continue, MIN_NUMBER_OF_BOARDS_TO_FOLLOW -
                            viewModel.selectedTopics.size)
                })
                setBackgroundTintColor(brandRed50Color)
                isEnabled = false
            }
        } else {
            continueButton.apply {
                setText(R.string.continue_button)
                isEnabled = true
                setBackgroundTintColor(brandRedColor)
            }
        }
    }

    protected open fun continueToLaunch(showSignUp: Boolean) {
        saveFirstLaunch(showSignUp)
        val intent = LaunchActivity.Launcher.createIntent(this, navFrom)
        // Clearing the task makes LaunchActivity the new root, so back does not return to the
        // picker; the extra marks that it came from first launch.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("from_first_launch", true)
        startActivity(intent)
    }

    protected fun saveFirstLaunch(showSignUp: Boolean) {
        FirstLaunchManager.finishFirstLaunch(showSignUp, navFrom)
    }

    /**
     * A missing editorialResults becomes an empty list, which loadTopics then treats as a failure.
     */
    protected open fun fetchRecommendedBoards(): Observable<List<TopicInfo>> =
        FlipboardManager.instance.apiClient.flapNetwork.getRecommendedBoards()
            .subscribeOnIo()
            .observeOnComputation()
            .map { recommendedBoards -> recommendedBoards.editorialResults ?: emptyList() }

    protected open fun finishOnboarding() {
        // The selections are copied into FirstLaunchManager before navigating, so the next screen
        // can read them.
        FirstLaunchManager.topicInfos = viewModel.selectedTopics.values.toList()
        val branchData = viewModel.findBranchInfo(this)
        // Users with branch data go to RecommendedFollowActivity; everyone else goes to login.
        if (branchData?.branchData != null) {
            RecommendedFollowActivity.launch(this)
        } else {
            FirstLaunchManager.showLogin(this, navFrom)
        }
    }

    private inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // four topics per row
        private val rows: TopicPickerRows = TopicPickerRows(
            this@TopicPickerActivity,
            4
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any type other than 1 builds a four-slot topic row, which matches the four per row
            // given to TopicPickerRows.
            return when (viewType) {
                // view type 1 is the loading row
                1 -> LoadingViewHolder(parent)
                else -> TopicRowViewHolder(4)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Loading rows have nothing to bind.
            if (holder is TopicRowViewHolder) {
                holder.bindRow(rows.getItems()[position] as TopicPickerRows.TopicRow.TopicsRow)
            }
        }

        override fun getItemCount() = rows.getItems().size

        override fun getItemViewType(position: Int): Int {
            return rows.getItems()[position].type
        }

        /**
         * Does not notify the adapter by itself; showTopicsList, called right after it, triggers
         * the redraw.
         */
        fun setTopics(mainListTopics: List<TopicInfo>) {
            rows.setTopics(mainListTopics)
        }

        fun showNothing() {
            rows.setState(TopicPickerRows.TopicPickerState.HIDE_ALL)
            notifyDataSetChanged()
        }

        fun showLoading() {
            rows.setState(TopicPickerRows.TopicPickerState.LOADING)
            notifyDataSetChanged()
        }

        fun showTopicsList() {
            rows.setState(TopicPickerRows.TopicPickerState.TOPICS_LIST)
            notifyDataSetChanged()
        }
    }

    private inner class TopicRowViewHolder constructor(maxTopicsPerRow: Int) :
        RecyclerView.ViewHolder(TopicTagRowLayout(this@TopicPickerActivity, maxTopicsPerRow)) {
        private val tagViews: List<TopicTagView> = (itemView as TopicTagRowLayout).getTopicTagViews()

        fun bindRow(topicRow: TopicPickerRows.TopicRow.TopicsRow) {
            val topics = topicRow.topics

            // Slots beyond the row's topic count are hidden; for example, a last row with two
            // topics shows two views and hides the other two.
            tagViews.forEachIndexed { i, topicTagView ->
                if (i < topics.size) {
                    topics[i].let { topicInfo ->
                        viewModel.seenRemoteIds.add(topicInfo.remoteid)
                        // The tag carries the TopicInfo that topicClickListener reads back.
                        topicTagView.tag = topicInfo
                        topicTagView.setTopicText(topicInfo.title)
                        // Selection is restored from the view model, because a recycled view may
                        // still hold a previous topic's state.
                        topicTagView.isSelected = viewModel.selectedTopics.containsKey(topicInfo.remoteid)
                        topicTagView.visibility = View.VISIBLE
                    }
                } else {
                    topicTagView.text = null
                    topicTagView.visibility = View.GONE
                }
            }
        }

        init {
            // Listeners are attached once per holder; bindRow changes only the tag and the
            // content.
            tagViews.forEach { topicTagView ->
                topicTagView.setOnClickListener(topicClickListener)
                topicTagView.touchScalingEnabled = true
            }
        }
    }

    private class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.user_list_row_loading, parent, false)
    )

    /**
     * Initialized when the activity is constructed, before any holder's init reads it.
     */
    private val topicClickListener = View.OnClickListener { view ->
        val topicInfo = view.tag as TopicInfo

        /**
         * Toggles both the view and the view model's map, so the map stays the one record that
         * updateContinueButton and finishOnboarding read.
         */
        if (view.isSelected) {
            view.isSelected = false
            viewModel.selectedTopics.remove(topicInfo.remoteid)
        } else {
            view.isSelected = true
            viewModel.selectedTopics[topicInfo.remoteid] = topicInfo
        }
        updateContinueButton()
    }

    class TopicPickerViewModel(
        private val branchProvider: BranchProvider
    ) : ActivityViewModel() {
        /**
         * Keyed by remoteid, so toggling the same topic twice removes it; the branch topic is also
         * inserted here.
         */
        val selectedTopics = HashMap<String, TopicInfo>()
        val seenRemoteIds = HashSet<String>()

        fun findBranchInfo(context: Context) = branchProvider.find(context)
        val isBranchUser: Boolean
            get() = branchProvider.isUser
        /**
         * Builds a topic from the branch info with the third argument set to true, or returns null
         * when there is no branch info.
         */
        fun getBranchTopic(context: Context): TopicInfo? {
            return findBranchInfo(context)?.let { branchInfo ->
                TopicInfo(branchInfo.remoteId, branchInfo.displayName, true)
            }
        }
    }

    private fun loadTopics(
        adapter: TopicPickerAdapter,
        updateAttempted: Boolean
    ) {
        // The retry button is hidden again until this attempt fails.
        retryButton.visibility = View.GONE
        adapter.showLoading()

        // Disposing first keeps a retry from leaving two requests in flight.
        topicsDisposable?.dispose()
        topicsDisposable = fetchRecommendedBoards()
            .observeOnComputation()
            .doOnNext { recommendedBoards ->
                if (recommendedBoards.isEmpty()) {
                    // Throwing inside doOnNext sends an empty result down the same doOnError path
                    // as a network failure.
                    throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
                }
                // Copied into a mutable list so the branch topic can be removed and re-inserted.
                val recommendedTopics = recommendedBoards.toMutableList()
                // this may be null
                viewModel.getBranchTopic(this)?.let { branchTopic ->
                    viewModel.selectedTopics[branchTopic.remoteid] = branchTopic
                    // remove duplicates if they exist
                    recommendedTopics.removeIf { it.remoteid == branchTopic.remoteid }
                    // If the recommended ids are a, b and c and the branch topic is b, the list
                    // becomes b, a, c with b preselected.
                    recommendedTopics.add(0, branchTopic)
                }

                adapter.setTopics(recommendedTopics)
                adapter.showTopicsList()
            }.doOnError { t ->
                adapter.showNothing()
                AppLogger.showToast(this, R.string.please_try_again_later)
                // The message tells a first attempt apart from a retry in the non-fatal report.
                val errorMessage = if (updateAttempted) {
                    "No topics to display in multi-topic picker after retry"
                } else {
                    "No topics to display in multi-topic picker"
                }
                CrashReporter.reportNonFatal(IllegalStateException(errorMessage, t))
                retryButton.visibility = View.VISIBLE
                // A retry calls loadTopics with true, so any later failure reports the retry
                // message.
                retryButton.setOnClickListener {
                    loadTopics(adapter, true)
                }
            }
            .subscribeWith(LoggingDisposableObserver())
    }

    companion object Launcher {
        /**
         * Always starts this base class, never a subclass.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}

/**
 * Number of selected topics needed before the continue button is enabled.
 */
const val MIN_NUMBER_OF_BOARDS_TO_FOLLOW = 3
