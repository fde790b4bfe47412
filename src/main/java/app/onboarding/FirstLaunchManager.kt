/*
 * Holds process-wide first-launch state and runs the steps that follow sign-in or sign-up.
 * showLogin and showSignUp start the account flow. On success they call finishFirstLaunch, which
 * records completion, tracks activation and turns the picked topicInfos into sections and
 * favorites, and then restart LaunchActivity in a cleared task. topicInfos must be set before
 * finishFirstLaunch runs, since selectFirstLaunchSections reads it. The privacy notice state is a
 * seconds timestamp in settings preferences, compared against the config's update time.
 */
package app.onboarding

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import ads.DialogFactory
import ads.FirstLaunchHelper
import ads.IntentFactory
import ads.OnboardingStore
import ads.SignInManager
import prefs.PreferenceKey
import app.rx.EventBus
import app.rx.LoggingDisposableObserver
import app.util.toSeconds
import app.util2.lazyDelegate
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.io.Favorites
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import kotlin.math.max

object FirstLaunchManager {

    /**
     * Time the user viewed the privacy policy as seconds since (POSIX) epoch since 1970-01-01 00:00:00 UTC.
     */
    var privacyPolicyLastSeenSeconds: Long by
            lazyDelegate {
                // Reads 0 until first written, so for a user who has never seen the policy only
                // the account creation time bounds the check in maybeShowPrivacyPolicyUpdate.
                PreferenceKey.longPref(
                        PreferencesStore.getSettingsPreferences(),
                        "pref_key_privacy_policy_last_seen_seconds",
                        0L
                )
            }

    var loginSource: String? = null
    var deepLinkSource: String? = null
    var referrer: String? = null
    var appVersion: String? = null

    /**
     * Emits first launch state changes.
     */
    val loginResultSubject: EventBus<FirstLaunchState> = EventBus()

    /**
     * List of topics that will be auto followed on sign up.
     */
    var topicInfos: List<TopicInfo> = emptyList()

    /**
     * Publishes lengthened URL responses.
     */
    var lengthenUrlResponseSubject: Subject<LengthenURLResponse> =
            PublishSubject.create<LengthenURLResponse>().toSerialized()

    /**
     * A failed or cancelled login leaves everything untouched; only success finishes first launch
     * and relaunches.
     */
    fun showLogin(activity: FlipboardActivity, navFrom: String) {
        AccountLoginActivity.startLoginFlow(
                activity,
                navFrom,
                shouldShowFirstLaunch = true,
                isLogin = true,
                shouldEnterMagazineFromOnboarding = false,
        ) { loginResult ->
            if (loginResult.success) {
                // Must run before the relaunch so the launch screen sees first launch marked done.
                finishFirstLaunch(loginResult.loggedIntoExistingAccount, navFrom ?: "")
                val intent = LaunchActivity.createIntent(activity, navFrom ?: "")
                // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the
                // onboarding screens cannot be returned to.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("from_first_launch", true)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Helper function that tries getting lang specific asset and uses general asset if not found.
     */
    fun getFirstLaunchConfig(): ConfigFirstLaunch? {
        val manager = FlipboardManager.instance
        // Tries the file name prefixed by the asset_prefix string resource first, then the
        // unprefixed name; returns null only if both loads return null.
        return manager.loadAsset(
                manager.lazyContext,
                manager.lazyContext.getString(R.string.asset_prefix) + "firstLaunchSections.json",
                ConfigFirstLaunch::class.java,
        )
                ?: manager.loadAsset(
                        manager.lazyContext,
                        "firstLaunchSections.json",
                        ConfigFirstLaunch::class.java,
                )
    }

    fun hasPendingAccountDetails(): Boolean {
        // Always false for anonymous users; otherwise it reflects the stored pending flag,
        // defaulting to false.
        return FlipboardManager.instance.let { manager ->
            (!manager.currentUser.isAnonymous() &&
                    manager.prefs.getBoolean("pref_pending_account_details", false))
        }
    }

    fun selectFirstLaunchSections() {
        FirstLaunchHelper.addTopicPickerSections()
        val firstLaunchSections = ArrayList<Section>()

        // This is the last index, and only that section's addSection call gets true as its third
        // argument. Example: 3 topics give 2, so only the third section is flagged. An empty list
        // gives -1, and the loop never runs.
        val selectedItems = topicInfos.size - 1
        topicInfos
                .map { topic ->
                    Section(topic).also { it.setFromBranch(topic.isFromBranch) }
                }
                .forEachIndexed { index, section ->
                    if (index < 5) {
                        firstLaunchSections.add(section)
                    }
                    val metricIdentifier = if (section.isFromBranch()) "branch_deep_link" else "firstlaunch"
                    FlipboardManager.instance.currentUser.addSection(
                            section,
                            true,
                            index == selectedItems,
                            metricIdentifier,
                            null,
                            null,
                    )
                }

        // Favorites are only written for signed-in users with at least one picked topic.
        if (
                firstLaunchSections.isNotEmpty() &&
                        !FlipboardManager.instance.currentUser.isAnonymous()
        ) {
            Favorites.addFavorites2(firstLaunchSections, "firstlaunch")
                    .subscribe(LoggingDisposableObserver())
        }
    }

    fun finishFirstLaunch(loggedIntoExistingAccount: Boolean, navFrom: String) {
        FlipboardManager.instance.let { manager ->
            manager.markFirstLaunchDone()
            if (!loggedIntoExistingAccount) {
                // Only new accounts record the policy as seen and add topic sections.
                updatePrivacyPolicyLastSeen()

                // Signed-in users and already-onboarded anonymous users are tracked as activated;
                // anonymous users not yet onboarded instead set OnboardingStore.state to 0.
                if (manager.currentUser.isAnonymous()) {
                    if (manager.currentUser.isOnboarded()) {
                        SignInManager.trackActivation(navFrom)
                    } else {
                        OnboardingStore.state = 0
                    }
                } else {
                    SignInManager.trackActivation(navFrom)
                }

                // The picked topics become the user's sections, the first five its home favorites.
                selectFirstLaunchSections()
                // Refreshes cover stories restricted to the picked topics' remote ids; skipped
                // when no topics were picked.
                if (topicInfos.isNotEmpty()) {
                    FeedRefresher.refreshSection(
                            manager.currentUser.coverStories,
                            true,
                            false,
                            coverSectionsIds = topicInfos.map { it.remoteid },
                    )
                }
            } else {
                // Logging into an existing account adds no topic sections and sets
                // OnboardingStore.state to 3.
                OnboardingStore.state = 3
            }
        }
    }

    fun updatePrivacyPolicyLastSeen() {
        // Stored in seconds to match the config's privacyPolicyUpdatedTimestamp.
        privacyPolicyLastSeenSeconds = toSeconds(System.currentTimeMillis())
    }

    /**
     * Show sign up activity
     */
    fun showSignUp(activity: FlipboardActivity, navFrom: String) {
        // Same flow as showLogin, but in sign-up mode with request code 123.
        AccountLoginActivity.startLoginFlow(
                activity,
                navFrom,
                isSignUp = true,
                shouldShowFirstLaunch = true,
                shouldEnterMagazineFromOnboarding = false,
                requestCode = 123,
        ) { loginResult ->
            if (loginResult.success) {
                finishFirstLaunch(loginResult.loggedIntoExistingAccount, navFrom)
                val intent = LaunchActivity.createIntent(activity, navFrom)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("from_first_launch", true)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Show privacy policy update if needed. Returns true if the dialog was shown.
     */
    fun maybeShowPrivacyPolicyUpdate(context: Context): Boolean {
        val currentUser = FlipboardManager.instance.currentUser
        val flipboardAccount = currentUser.findAccount("flipboard")
        val userCreated =
                (flipboardAccount?.userService?.createdTime ?: 0L)

        val currentTime = toSeconds(System.currentTimeMillis())
        // Example: update time 1000, account created 800, last seen 900, now 1200. Since 1200 >=
        // 1000 and 1000 >= 900, the dialog shows. Equal values still pass, because both checks use
        // >=.
        if (
                (currentTime >= ConfigSettingsLoader.getConfig().privacyPolicyUpdatedTimestamp) &&
                        (ConfigSettingsLoader.getConfig().privacyPolicyUpdatedTimestamp >=
                                max(userCreated, privacyPolicyLastSeenSeconds))
        ) {
            // Not cancelable, so a button must close it; both are standard AlertDialog buttons,
            // which dismiss the dialog and fire the dismiss listener.
            val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(context).setCancelable(false)
            DialogFactory.withTitle(builder, R.string.privacy_policy_updated_title)
                    .setMessage(R.string.privacy_policy_updated)
                    .setPositiveButton(R.string.ok_button, null /* default to just dismiss */)
                    .setNeutralButton(R.string.view_policy_button) { dialog, which ->
                        openPrivacyPolicy(
                                context,
                                dialog,
                                which,
                        )
                    }
                    .setOnDismissListener { dialog ->
                        onPrivacyPolicyDismissed(
                                dialog,
                        )
                    }
                    .show()

            return true
        }
        return false
    }

    private fun openPrivacyPolicy(
            context: Context,
            dialog: DialogInterface?,
            which: Int
    ) {
        // Opens the config's privacy policy URL under the about-screen title, with app_launch as
        // the navigation source.
        IntentFactory.openUrl(context, context.getString(R.string.about_screen_privacy_policy), ConfigSettingsLoader.getConfig().privacyPolicyURLString, "app_launch")
    }

    private fun onPrivacyPolicyDismissed(dialog: DialogInterface?) {
        // Sets last-seen to now whichever button closed the dialog, so the check fails until the
        // config's update time is raised to at least the stored value.
        updatePrivacyPolicyLastSeen()
    }
}
