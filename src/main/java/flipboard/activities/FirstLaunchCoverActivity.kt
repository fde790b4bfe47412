/*
 * Shows the first-launch cover screen, logs enter and exit usage events, and sends the continue
 * button to sign-up or the topic picker. On create, the enter event is logged once the branch
 * provider is ready. On resume it is logged again only after a pause has cleared the visibility
 * flag. Each show event for this activity bumps a stored view count that the enter event and an
 * analytics event report. When the intent asks for it, a lengthened referral URL that arrives
 * within two seconds of creation opens that link and finishes the cover instead.
 */
package flipboard.activities

import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.viewModels
import branch.BranchProvider
import flipboard.gui.FirstLaunchCoverView
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore.getSettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import io.reactivex.rxjava3.functions.Consumer
import toolbox.FlipItReferrals as LinkNavigator
import ads.FirstLaunchHelper.showStartupDialogs
import notifications.ReminderNotifier
import app.onboarding.FirstLaunchManager
import app.rx.bindUntilDestroy
import app.util2.ActivityTracker
import app.util2.observeOnComputation
import app.util2.subscribeOnIo

class FirstLaunchCoverActivity : FirstLaunchCoverActivityBase() {

    /**
     * Falls back to BranchOff when the manager holds no provider, so the whenReady call in
     * onCreate always has a provider to call.
     */
    var branchProvider: BranchProvider = FlipboardManager.instance.branchProvider ?: branch.BranchOff

    private val viewModel: FirstLaunchCoverViewModel by viewModels()
    private var navFrom: String? = null
    private var partnerId: String? = null
    /**
     * The category is picked on the first logged event and then stays fixed for this activity,
     * even if the branch state changes later.
     */
    private val eventCategory by lazy {
        if (viewModel.isBranchActive) UsageEvent.EventCategory.branch_firstlaunch
        else UsageEvent.EventCategory.firstlaunch
    }
    /**
     * True from the end of onCreate until the first onPause. onResume checks it so the first
     * resume does not log a second enter event.
     */
    private var coverVisible = false

    override fun getScreenName() = "firstlaunch_cover"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        touchEnabled = false

        val view = FirstLaunchCoverView(this)
        view.continueButton.setOnClickListener { logExitAndNavigate() }
        setContentView(view)

        // Counts only show events whose activity is this exact instance, and the subscription ends
        // when the activity is destroyed.
        ActivityTracker.instance.events
            .filter { it is ActivityTracker.ActivityEvent.ShowEvent && it.activity === this }
            .doOnNext(ViewCountIncrementer)
            .bindUntilDestroy(this)
            .subscribe()

        val extras = intent
        // Removing the extra stops a later read of this intent from treating the launch as coming
        // from a reminder again.
        if (extras.getBooleanExtra("extra_from_reminder_notification", false)) {
            ReminderNotifier.clearPending()
            extras.removeExtra("extra_from_reminder_notification")
        }
        navFrom = extras.getStringExtra("flipboard_nav_from")
        partnerId = extras.getStringExtra("usage_partner_id")
        if (extras.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Captured when the cover is created, so the two-second window in LengthenUrlHandler
            // is measured from creation, not from when the response arrives.
            val now = SystemClock.elapsedRealtime()
            FirstLaunchManager.lengthenUrlResponseSubject
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext(LengthenUrlHandler(now, this))
                .doOnError(ErrorIgnorer)
                .bindUntilDestroy(this)
                .subscribe()
        }

        coverVisible = true

        // Log enter when ready
        branchProvider.whenReady(this) { logEnterEvent() }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (FlipboardManager.instance.isFirstLaunch) {
            ReminderNotifier.onActivityDestroyed(this)
        }
    }

    override fun onPause() {
        coverVisible = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        showStartupDialogs(this)
        ReminderNotifier.onActivityResumed(this)

        // Log enter when resumed if not logged when launching cover.
        if (!coverVisible) {
            logEnterEvent()
        }
    }

    private fun logExitAndNavigate() {
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, eventCategory)
        exitEvent[UsageEvent.CommonEventData.type] = "cover"
        exitEvent[UsageEvent.CommonEventData.success] = 1
        exitEvent[UsageEvent.CommonEventData.method] = UsageEvent.MethodEventData.unknown
        exitEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        exitEvent[UsageEvent.CommonEventData.partner_id] = partnerId
        exitEvent.submit()

        if (FirstLaunchManager.hasPendingAccountDetails()) {
            // A null navFrom is passed to sign-up as an empty string.
            FirstLaunchManager.showSignUp(this, navFrom ?: "")
        } else {
            TopicPickerActivity.start(this)
        }
    }

    private fun logEnterEvent() {
        // Reads the count that ViewCountIncrementer keeps, or 0 if the cover has never been shown.
        val appViewCount = getSettingsPreferences().getInt("app_view_count", 0)
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, eventCategory)
        enterEvent[UsageEvent.CommonEventData.type] = "cover"
        enterEvent[UsageEvent.CommonEventData.method] = UsageEvent.MethodEventData.unknown
        enterEvent[UsageEvent.CommonEventData.nav_from] = navFrom
        enterEvent[UsageEvent.CommonEventData.partner_id] = partnerId
        enterEvent[UsageEvent.CommonEventData.view_count] = appViewCount
        enterEvent.submit()

        // Count number of times Cover has been displayed
        val firebaseAnalytics = FlipboardManager.instance.firebaseAnalytics
        firebaseAnalytics.logEvent("first_launch_cover", Bundle().apply {
            putString("source", navFrom)
            putInt("quantity", appViewCount)
        }
        )
    }

    /**
     * Read-then-write increment: a stored 3 becomes 4, and apply writes the new value in the
     * background.
     */
    private object ViewCountIncrementer : Consumer<ActivityTracker.ActivityEvent> {

        override fun accept(event: ActivityTracker.ActivityEvent) {
            val appViewCount = getSettingsPreferences().getInt("app_view_count", 0)
            getSettingsPreferences().edit().putInt("app_view_count", appViewCount + 1).apply()
        }
    }

    private class LengthenUrlHandler(
        private val startTime: Long,
        private val activity: FirstLaunchCoverActivity
    ) : Consumer<LengthenURLResponse> {

        override fun accept(lengthenUrlResponse: LengthenURLResponse) {
            val now = SystemClock.elapsedRealtime()
            // Example: a response 2500 ms after creation is only logged as a timeout, while one at
            // 1500 ms opens the link and closes the cover.
            if (now - startTime > 2000L) {
                if (Logger.FIRST_LAUNCH.isEnabled) Log.i(Logger.tag, "FirstLaunchCoverActivity handle timeout")
            } else {
                LinkNavigator.open(activity, lengthenUrlResponse.result, "firstlaunch", null)
                activity.finish()
            }
        }
    }

    /**
     * Runs as a side effect on referral stream errors and takes no action with them.
     */
    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // Ignore errors
        }
    }


}
