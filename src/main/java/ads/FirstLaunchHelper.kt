/*
 * Drives the startup dialogs and usage-event logging of the first-launch and sign-in flow.
 * showStartupDialogs picks at most one dialog from an intent extra or a one-shot preference.
 * Afterwards, or directly, it schedules a delayed device-compatibility warning that
 * throttleWarning limits through timestamps in the app preferences. The submit methods build
 * enter, tap and exit events under shared rules: a continued flow reports nav_from "continue" and
 * an unknown method, otherwise getUserMethodData classifies the current user. On a successful
 * new-user exit, submitExitEvent also consumes the one-time attribution values held by
 * FirstLaunchManager.
 */
package ads

import androidx.fragment.app.DialogFragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import app.onboarding.FirstLaunchManager
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import dialogs.DialogCallback
import dialogs.AlertDialogFragment

object FirstLaunchHelper {

    /** A usage event of the first-launch flow (the board creator's page logs its enter under it). */
    fun createUsageEvent(action: UsageEvent.EventAction): UsageEvent = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)

    /**
     * Keeps the compatibility check from being scheduled twice. It is reset only when the activity
     * is not resumed by the time the delayed check runs. After a check that runs on a resumed
     * activity, the flag stays set for the life of this object.
     */
    private var dialogShown = false

    /**
     * Returns true, and records the time, when a warning of this kind may be shown: at most once
     * per week per kind and at most once per 24 hours across all kinds. A stored 0 means never
     * warned. Example: warned_compat set on day 0 blocks compat until day 7; if warned_last was
     * then set on day 6.5, compat stays blocked until day 7.5.
     */
    private fun throttleWarning(kind: String): Boolean {
        val now = System.currentTimeMillis()
        val lastTime = FlipboardManager.instance.prefs.getLong("warned_$kind", 0L)
        if (lastTime > 0) {
            if (now < lastTime + 604800000L /*1 week*/) return false
        }
        val lastTimeAny = FlipboardManager.instance.prefs.getLong("warned_last", 0L)
        if (lastTimeAny > 0) {
            if (now < lastTimeAny + 86400000L /*24h*/) return false
        }
        // Both timestamps are written together, so a shown warning starts both the per-kind and
        // the global window.
        FlipboardManager.instance.prefs.edit()
                .putLong("warned_last", now)
                .putLong("warned_$kind", now).apply()
        return true
    }

    /**
     * If the device isn't supported, show an info dialog after a delay
     */
    private fun scheduleFirstLaunchCheck(activity: FlipboardActivity, delay: Long) {
        if (dialogShown) return
        dialogShown = true
        // If the activity has left the resumed state by the time the check runs, the flag is
        // cleared so a later call can reschedule. throttleWarning is evaluated only for an
        // unsupported layout, so its timestamps are not touched on supported devices.
        FlipboardManager.instance.postDelayedFunction(delay) {
            if (!activity.isResumed) {
                dialogShown = false
            } else if (!FlipboardManager.instance.isLayoutSupported() && throttleWarning("compat")) {
                AlertDialogFragment().apply {
                    setPositiveButton(R.string.ok_button)
                    setMessage(R.string.incompatible_device)
                    show(activity.supportFragmentManager, "incompatible")
                }
            }
        }
    }


    /**
     * Shows the account-required dialog when the intent carries the invite extra, otherwise the
     * smartlink message when its preference is set. In those two cases the compatibility check
     * waits for the positive button and then runs after 300 ms. When neither applies, the check is
     * scheduled directly after 1500 ms.
     */
    @JvmStatic
    fun showStartupDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removing the extra makes the dialog one-shot for this intent, so a later call on the
            // same activity falls through to the next branch.
            intent.removeExtra("extra_show_invite_dialog")
            AlertDialogFragment().apply {
                setTitle(R.string.first_launch_required_title)
                setMessage(R.string.first_launch_required_message)
                setPositiveButton(R.string.ok_button)
                setAllowCancel(false)
                setCallback(object : DialogCallback() {
                    override fun onPositive(dialog: DialogFragment) {
                        scheduleFirstLaunchCheck(flipboardActivity, 300)
                    }
                })
                show(flipboardActivity.supportFragmentManager, "account_required")
            }
        } else if (FlipboardManager.instance.prefs.getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The preference is removed before the dialog is shown, so the message appears only
            // once.
            FlipboardManager.instance.prefs.edit().remove("show_firstlaunch_smartlink_message").apply()
            AlertDialogFragment().apply {
                setTitle(R.string.first_launch_get_started_button)
                setMessage(R.string.first_launch_after_smartlink_message)
                setPositiveButton(R.string.ok_button)
                setAllowCancel(false)
                setCallback(object : DialogCallback() {
                    override fun onPositive(dialog: DialogFragment) {
                        scheduleFirstLaunchCheck(flipboardActivity, 300)
                    }
                })
                show(flipboardActivity.supportFragmentManager, "smartlink_message")
            }
        } else {
            scheduleFirstLaunchCheck(flipboardActivity, 1500)
        }
    }

    /**
     * Adds the first launch config's topic picker default sections to the current user
     */
    fun addTopicPickerSections() {
        // Returns without changes when there is no first-launch config or it has no default
        // sections.
        val topicPickerDefaultSections = FirstLaunchManager.getFirstLaunchConfig()?.TopicPickerDefaultSections
                ?: return
        val user = FlipboardManager.instance.currentUser
        var i = 0
        val size = topicPickerDefaultSections.size
        for (section in topicPickerDefaultSections) {
            // Every section goes in at position -2 with the same arguments, except the fifth,
            // which is true only for the last one. With 3 sections, only i = 2 passes true.
            user.addSectionAt(Section(section, section.title), -2, true, i == size - 1, "firstlaunch", null, null)
            i++
        }
    }

    /**
     * Returns true when it showed the no-network dialog, so the caller can stop; returns false
     * when connected, and nothing is shown.
     */
    fun showNoNetworkDialog(flipboardActivity: FlipboardActivity): Boolean {
        if (!FlipboardManager.instance.networkManager.isConnected()) {
            AlertDialogFragment().apply {
                setTitle(R.string.network_not_available)
                setMessage(R.string.audio_error_message_check_internet_connection)
                setPositiveButton(R.string.ok_button)
                show(flipboardActivity.supportFragmentManager, "no_network")
            }
            return true
        }
        return false
    }

    /**
     * Tags the event as a category selector carrying the user method. nav_from is home_carousel
     * while onboarding is pending, firstlaunch otherwise.
     */
    fun createFirstLaunchEvent(action: UsageEvent.EventAction): UsageEvent {
        val usageEvent = UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        usageEvent.set(UsageEvent.CommonEventData.method, getUserMethodData())
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (OnboardingStore.getIsOnboardingPending()) "home_carousel" else "firstlaunch")
        return usageEvent
    }

    /**
     * unknown when the user has no uid; otherwise anonymous_user when the account is missing,
     * existing_user when it is present.
     */
    fun getUserMethodData(): UsageEvent.MethodEventData {
        val currentUser = FlipboardManager.instance.currentUser
        return if (!currentUser.hasUid()) {
            UsageEvent.MethodEventData.unknown
        } else if (currentUser.isAccountMissing) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
    }

    /**
     * Logs entry to a page, with the page name in url; the connect type marks it as part of the
     * sign-in flow.
     */
    fun submitEnterEvent(hasContinued: Boolean, page: String, navFrom: String, usageCategory: UsageEvent.EventCategory) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, usageCategory)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (hasContinued) "continue" else navFrom)
        usageEvent.set(UsageEvent.CommonEventData.method, if (hasContinued) UsageEvent.MethodEventData.unknown else getUserMethodData())
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        usageEvent.set(UsageEvent.CommonEventData.url, page)
        usageEvent.submit(true)
    }

    fun submitExitEvent(hasContinued: Boolean, usageCategory: UsageEvent.EventCategory, page: String, navFrom: String,
                        method: SignInManager.SignInMethod?, isNewUser: Boolean, credentials: SignInManager.Credentials?,
                        successCode: Int) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.exit, usageCategory)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (hasContinued) "continue" else navFrom)
        // With successCode 0, method follows the enter and tap rule: unknown when continued, else
        // getUserMethodData. With any other code it is new_user or existing_user from isNewUser.
        // Example: successCode 1 with isNewUser false gives existing_user.
        usageEvent.set(UsageEvent.CommonEventData.method, if (successCode == 0) if (hasContinued) UsageEvent.MethodEventData.unknown else getUserMethodData() else if (isNewUser) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)
        usageEvent.set(UsageEvent.CommonEventData.target_id, method)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        usageEvent.set(UsageEvent.CommonEventData.success, successCode)
        // SmartLock tags are added only on success code 1 with credentials from SmartLock.
        // item_type tells a saved credential from a sign-in hint.
        if (successCode == 1 && credentials != null && credentials.fromSmartLock) {
            usageEvent.set(UsageEvent.CommonEventData.partner_id, "smartlock")
            usageEvent.set(UsageEvent.CommonEventData.item_type,
                    (if (credentials.isSavedCredential) "saved_credential" else "sign_in_hint"))
        }
        usageEvent.set(UsageEvent.CommonEventData.url, page)
        // For a successful new user, the pending attribution values are copied in, and an
        // appVersion replaces the page just set in url. All four fields are then cleared,
        // including deepLinkSource, which is not logged here, so later exits do not repeat them.
        if (successCode == 1 && isNewUser) {
            val loginSource = FirstLaunchManager.loginSource
            if (loginSource != null) {
                usageEvent.set(UsageEvent.CommonEventData.section_id, loginSource)
            }
            val appVersion = FirstLaunchManager.appVersion
            if (appVersion != null) {
                usageEvent.set(UsageEvent.CommonEventData.url, appVersion)
            }
            val referrer = FirstLaunchManager.referrer
            if (referrer != null) {
                usageEvent.set(UsageEvent.CommonEventData.refer_url, referrer)
            }
            FirstLaunchManager.loginSource = null
            FirstLaunchManager.deepLinkSource = null
            FirstLaunchManager.appVersion = null
            FirstLaunchManager.referrer = null
        }
        usageEvent.submit()
        // The Adjust event is tracked only for a successful sign-in of an existing user.
        if (!isNewUser && successCode == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Logs a tap on a sign-in method, with the method in target_id, using the same nav_from and
     * method rules as the enter event.
     */
    fun submitTapEvent(hasContinued: Boolean, usageCategory: UsageEvent.EventCategory, navFrom: String, signInMethod: SignInManager.SignInMethod) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, usageCategory)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (hasContinued) "continue" else navFrom)
        usageEvent.set(UsageEvent.CommonEventData.method, if (hasContinued) UsageEvent.MethodEventData.unknown else getUserMethodData())
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        usageEvent.submit()
    }
}
