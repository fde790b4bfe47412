/*
 * Builds the account prompts and navigation: opening service login screens, asking the user to go
 * public or verify their email, deciding when to flag a rate-the-app request, prompting a relogin
 * after a session expires, and confirming ActivityPub federation and profile privacy changes.
 * Login requests go through startLoginActivity, which showReloginDialog reuses with a request code
 * so the login result can clear shared state. The relogin flow relies on
 * FlipboardManager.isReloggingIn as a guard, and each exit path of its dialog resets it. The two
 * settings dialogs share one pattern: skip when nothing changes, call onUpdateBegin on confirm,
 * run the network update on an IO thread, call onUpdateCancel on error or cancel, and call
 * onUpdateEnd once the request finishes.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import ads.DialogFactory
import ads.HappyUserTracker
import ads.HelpshiftSupport
import app.rx.LoggingDisposableObserver
import app.util.toMillis
import app.util2.StringFormatter
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import dialogs.DialogCallbacks
import dialogs.AlertDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.core.R
import flipboard.gui.EduSheetBuilder
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import java.io.IOException
import messages.AppLogger

/**
 * Dialogs and helpers for service login, account settings and app rating.
 */
object SocialAccountDialogs {

    /**
     * Opens the login screen for the given service id.
     */
    @JvmStatic
    fun openLogin(flipboardActivity: FlipboardActivity, serviceId: String, navFrom: String) {
        // Passes no entry section and no result callback, so the login screen is started with a
        // plain startActivity.
        startLoginActivity(flipboardActivity, serviceId, navFrom)
    }

    /**
     * Opens the login screen for the given service id.
     * When both [requestCode] and [onActivityResult] are given, the activity is started
     * for a result that is passed to [onActivityResult].
     */
    @JvmStatic
    @JvmOverloads
    fun startLoginActivity(
        flipboardActivity: FlipboardActivity,
        serviceId: String,
        navFrom: String,
        entrySectionId: String? = null,
        requestCode: Int? = null,
        onActivityResult: FlipboardActivity.ActivityResultListener? = null
    ) {
        // Two service ids open a generic fragment host with a fixed label, and every other id
        // opens ServiceLoginActivity with extras. The callback path is used only when both
        // requestCode and onActivityResult are non-null. If only one of them is given, the screen
        // starts normally and the callback is never invoked.
        if (serviceId == "mastodon") {
            // The mastodon intent carries neither the service id nor the entry section, so
            // entrySectionId has no effect on this branch.
            GenericFragmentActivity.createIntent(flipboardActivity, "Mastodon (beta)", 28, navFrom).apply {
                if (requestCode != null && onActivityResult != null) {
                    flipboardActivity.startActivityWithCallback(this, requestCode, onActivityResult)
                } else {
                    flipboardActivity.startActivity(this)
                }
            }
        } else if (serviceId == "pixelfed") {
            GenericFragmentActivity.createIntent(flipboardActivity, "Pixelfed (beta)", 29, navFrom).apply {
                // Unlike the mastodon branch, this intent also carries the service id under
                // "extra_service_id". The entry section is still not passed.
                putExtra("extra_service_id", serviceId)
                if (requestCode != null && onActivityResult != null) {
                    flipboardActivity.startActivityWithCallback(this, requestCode, onActivityResult)
                } else {
                    flipboardActivity.startActivity(this)
                }
            }
        } else {
            // The service id goes under "service" and navFrom under
            // "extra_usage_login_opened_from". The entry section extra is added only when
            // non-null, so the receiver finds it absent rather than holding null.
            Intent(flipboardActivity, ServiceLoginActivity::class.java)
                .apply {
                    putExtra("service", serviceId)
                    putExtra("extra_usage_login_opened_from", navFrom)
                    if (entrySectionId != null) {
                        putExtra("extra_entry_section_id", entrySectionId)
                    }
                }.also {
                    if (requestCode != null && onActivityResult != null) {
                        flipboardActivity.startActivityWithCallback(it, requestCode, onActivityResult)
                    } else {
                        flipboardActivity.startActivity(it)
                    }
                }
        }
    }

    /**
     * Shows an dialog asking whether the user's profile should
     * be switched to public or not.
     *
     * @param activity the hosting [FlipboardActivity].
     * @param forReason the reason for making the switch, `comment` for a comment,
     * anything else for a post.
     */
    fun showMakeProfilePublicPrompt(activity: FlipboardActivity, forReason: String) {
        val item = AlertDialogFragment()
        // Only the title depends on forReason: "comment" picks the comment title and any other
        // value picks the post title. The message and both buttons are the same in either case.
        item.setTitle(
            if (forReason == "comment") {
                R.string.public_profile_to_comment_title
            } else {
                R.string.public_profile_to_post_title
            }
        )
        item.setMessage(R.string.public_profile_to_comment_message)
        item.setPositiveButton(R.string.public_profile_to_comment_make_public)
        item.setNegativeButton(R.string.not_now_button)
        // The positive button launches UpdateAccountActivity from the dialog fragment itself and
        // then dismisses. The negative button only dismisses. Neither path changes the profile in
        // this method.
        item.setCallback(object : DialogCallbacks() {
            override fun onPositive(dialogFragment: DialogFragment) {
                val intent = Intent(item.context, UpdateAccountActivity::class.java)
                item.startActivity(intent)
                dialogFragment.dismiss()
            }

            override fun onNegative(dialogFragment: DialogFragment) {
                dialogFragment.dismiss()
            }
        })
        // "make_profile_public" is the fragment tag used when showing the dialog.
        item.show(activity, "make_profile_public")
    }

    /**
     * Shows an alert that tells the user that their current email address
     * is not verified, or that an email address is required if there is none.
     *
     * @param activity the hosting [FlipboardActivity].
     * @param firstItemId the current section for usage purpose.
     * @param userId shown in the prompt message.
     * @param userEmail the user's email address.
     * @param forReason the reason for email verification, `comment` for a comment,
     * anything else for a post.
     */
    fun showEmailVerificationPrompt(
        activity: FlipboardActivity,
        firstItemId: String?,
        userId: String?,
        userEmail: String?,
        forReason: String,
        navFrom: String
    ) {
        // There are two paths. With a null or empty email the user is sent toward support, because
        // there is no address to verify. Otherwise a sheet offers to resend verification to the
        // known address. The early return keeps both prompts from appearing together.
        if (userEmail.isNullOrEmpty()) {
            val emailItem = AlertDialogFragment()
            emailItem.setMessage(
                if (forReason == "comment") {
                    R.string.require_email_address_to_comment
                } else {
                    R.string.require_email_address_to_post
                }
            )
            // The positive button opens the Helpshift chat with "detail" and then dismisses.
            emailItem.setPositiveButton(R.string.settings_contact_support)
            emailItem.setNegativeButton(R.string.not_now_button)
            emailItem.setCallback(object : DialogCallbacks() {
                override fun onPositive(dialogFragment: DialogFragment) {
                    HelpshiftSupport.openHelpshiftChat(activity, "detail")
                    dialogFragment.dismiss()
                }

                override fun onNegative(dialogFragment: DialogFragment) {
                    dialogFragment.dismiss()
                }
            })

            emailItem.show(activity, "require_email")

            // One display event tagged "require_email" is logged right after showing. Its section
            // id may be null.
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).also { usage ->
                usage[UsageEvent.CommonEventData.type] = "require_email"
                usage[UsageEvent.CommonEventData.section_id] = firstItemId
                usage[UsageEvent.CommonEventData.nav_from] = navFrom
                usage.submit()
            }
            return
        }
        // The message format receives userEmail first and userId second, so the comment and post
        // string resources must place their placeholders in that order.
        val title = activity.getString(R.string.confirm_email_header_title)
        val message = activity.getString(
            if (forReason == "comment") {
                R.string.confirm_email_to_comment
            } else {
                R.string.confirm_email_to_post_message
            },
            userEmail,
            userId
        )
        EduSheetBuilder.createFromText(activity, title, message).apply {
            setPrimaryAction(R.string.verify_email_verify_email_button) {
                // The primary action re-sends the user's current email through updateUserEmail
                // with a null second argument. The request is subscribed on the IO scheduler and
                // observed on the computation scheduler. Each emission shows a follow-up alert
                // telling the user to check their mail.
                FlipboardManager.instance.apiClient.flapNetwork.updateUserEmail(userEmail, null)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .doOnNext {
                        AlertDialogFragment().apply {
                            setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
                            setMessage(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, userEmail))
                            setPositiveButton(R.string.verify_email_check_email_button)
                            setNegativeButton(R.string.not_now_button)
                            setCallback(object : DialogCallbacks() {
                                override fun onPositive(dialogFragment: DialogFragment) {
                                    // "Check email" first logs an exit event with method
                                    // "open_mail". It then opens the system's email app selector;
                                    // NEW_TASK lets that app start in its own task. This handler
                                    // does not dismiss the alert itself.
                                    UsageEvent.create(
                                        UsageEvent.EventAction.exit,
                                        UsageEvent.EventCategory.alert
                                    ).apply {
                                        set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                        set(UsageEvent.CommonEventData.method, "open_mail")
                                        submit()
                                    }
                                    val emailIntent = Intent.makeMainSelectorActivity(
                                        Intent.ACTION_MAIN,
                                        Intent.CATEGORY_APP_EMAIL
                                    ).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    startActivity(emailIntent)
                                }

                                // "Not now" runs the default negative handling and then reuses
                                // onCancel, so a tap and a back press both log the same "not_now"
                                // exit event.
                                override fun onNegative(dialogFragment: DialogFragment) {
                                    super.onNegative(dialogFragment)
                                    onCancel(dialogFragment)
                                }

                                override fun onCancel(dialogFragment: DialogFragment) {
                                    UsageEvent.create(
                                        UsageEvent.EventAction.exit,
                                        UsageEvent.EventCategory.alert
                                    ).apply {
                                        set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                                        set(UsageEvent.CommonEventData.method, "not_now")
                                        submit()
                                    }
                                }
                            })
                        }.show(activity, "confirm_success_dialog")

                        // The enter event is logged once per successful emission, after the
                        // follow-up alert has been shown.
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).apply {
                            set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                            submit()
                        }
                    }
                    .doOnError { AppLogger.showToast(activity, R.string.something_wrong_error_message) }
                    .subscribe(LoggingDisposableObserver())

                // This click event is submitted right after subscribing, without waiting for the
                // network result, so it records the tap even if the request later fails.
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.method, "tap_send")
                    set(UsageEvent.CommonEventData.type, "confirm_email")
                    set(UsageEvent.CommonEventData.section_id, firstItemId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    submit()
                }
            }
            // "Not now" only logs the tap with method "tap_not_now" and makes no network call.
            setSecondaryAction(R.string.not_now_button) {
                UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.method, "tap_not_now")
                    set(UsageEvent.CommonEventData.type, "confirm_email")
                    set(UsageEvent.CommonEventData.section_id, firstItemId)
                    set(UsageEvent.CommonEventData.nav_from, navFrom)
                    submit()
                }
            }
            // The display event is submitted after show() with type "confirm_email", the same type
            // used by both click events.
            show()
            UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general).also { usage ->
                usage[UsageEvent.CommonEventData.type] = "confirm_email"
                usage[UsageEvent.CommonEventData.section_id] = firstItemId
                usage[UsageEvent.CommonEventData.nav_from] = navFrom
                usage.submit()
            }
        }
    }

    /**
     * Decides whether the user should be asked to rate the app and, if so,
     * flags it through [HappyUserTracker]. The first call only records the
     * launch count and time.
     *
     * @see HappyUserTracker
     */
    fun maybeShowRateDialog() {
        // Check preconditions
        val launchCount = FlipboardManager.instance.launchCount
        val config = AppConfig.getConfig()
        val currentTime = System.currentTimeMillis()
        val prefs = FlipboardManager.instance.prefs
        // A stored rate_time of 0 means no baseline has been recorded yet.
        val rateTime = prefs.getLong("rate_time", 0)
        val isHappyUser = HappyUserTracker.isHappyUser()
        // Without a rating URL in the config, the method does nothing at all, not even recording
        // the baseline.
        if (config.appRatingURL != null) {
            val rateState = prefs.getString("rate_state", null)
            val rateLaunch = prefs.getInt("rate_launch", 0)
            // Evaluation continues only when rate_state is neither "no" nor "yes", the user has no
            // rateMeReply, and the prompt has been shown fewer times than the configured maximum.
            // A null rate_state passes both state checks.
            if ((rateState == null ||
                            rateState != "no") &&
                    (rateState == null ||
                            rateState != "yes") &&
                    FlipboardManager.instance.currentUser.rateMeReply == null &&
                    !hasExceededRateMeLimit(prefs)
            ) {
                if (rateTime == 0L) {
                    // The first qualifying call only saves the current launch count and time as
                    // the baseline, and it never flags on that same call.
                    prefs.edit()
                            .putInt("rate_launch", launchCount)
                            .putLong("rate_time", currentTime)
                            .apply()
                } else if ((rateState == null ||
                                rateState != "later" ||
                                currentTime >=
                                rateTime +
                                toMillis(config.minTimeToDisplayRateMeAfterRateLater)) &&
                        currentTime >=
                        rateTime +
                        toMillis(config.minTimeToDisplayRateMe) &&
                        launchCount >=
                        rateLaunch +
                        config.minLaunchesToDisplayRateMe &&
                        isHappyUser
                ) {
                    // This sets HappyUserTracker's flag through setCrashFlag(true). It updates
                    // none of rate_state, rate_time or rate_me_shown_count, so the same conditions
                    // set the flag again on every later call that meets them.
                    HappyUserTracker.setCrashFlag(true)
                }
            }
        }
    }

    /**
     * Asks the user to log in to the given service again, unless a relogin is already in progress.
     * Without [keepActivityAfterFailure] the activity is finished when the relogin is cancelled or fails.
     */
    fun showReloginDialog(
        activity: FlipboardActivity,
        serviceName: String?,
        entrySectionId: String?,
        message: String?,
        keepActivityAfterFailure: Boolean
    ) {
        val flipboardManager = FlipboardManager.instance
        val logger = Logger.main
        // The log tag is Logger.tag when the logger is the main one, and otherwise Logger.tag
        // followed by the logger's name.
        if (logger.isEnabled) {
            Log.d(
                if (logger === Logger.main) Logger.tag else Logger.tag + ": " + logger.name,
                "relogin $serviceName, isReloggingIn=${flipboardManager.isReloggingIn}"
            )
        }
        // isReloggingIn guards the relogin in progress. A
        // second request while one is pending is dropped, and so is a request with no service
        // name.
        if (serviceName == null || flipboardManager.isReloggingIn) {
            return
        }
        // The service is resolved only to supply its name for the default message below.
        val service = flipboardManager.getConfigServiceOrDefault(serviceName)
        // When fragments are not resumed, the request is dropped before isReloggingIn is set, so a
        // later call can still try again.
        if (!activity.isFragmentsResumed) {
            return
        }
        // From here on the guard stays true until one of three things happens: the login result
        // arrives, Cancel is tapped, or the dialog is cancelled. Each of those paths resets it.
        flipboardManager.isReloggingIn = true
        val dialog = AlertDialogFragment()
        // Back press and outside touches are turned off, which leaves the buttons as the way out.
        // onCancel still resets the guard if a cancel does arrive.
        dialog.setAllowCancel(false)
        dialog.setCancelOnTouchOutside(false)
        // A caller-supplied message takes priority. Otherwise the session-expired format is filled
        // with the service's display name.
        dialog.setMessage(
            message ?: StringFormatter.format(flipboardManager.context.getString(R.string.session_expired_message_format), service.name)
        )
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setPositiveButton(R.string.ok_button)
        dialog.setCallback(object : DialogCallbacks() {
            override fun onPositive(dialogFragment: DialogFragment) {
                super.onPositive(dialogFragment)
                val currentUser = flipboardManager.currentUser
                // The account is captured before login so it can be compared with the account
                // found after the login returns.
                val currentAccount = currentUser.findAccountByService(serviceName)
                // Request code 200 together with a callback makes startLoginActivity use
                // startActivityWithCallback. Whatever the result, the callback first clears the
                // guard and dismisses the dialog.
                startLoginActivity(activity, serviceName, "usageSocialLoginOriginRelogin", entrySectionId, 200) { _, resultCode, _ ->
                    flipboardManager.isReloggingIn = false
                    dialogFragment.dismiss()
                    if (resultCode == Activity.RESULT_OK) {
                        val newAccount = currentUser.findAccountByService(serviceName)
                        val successLogger = Logger.main
                        if (successLogger.isEnabled) {
                            Log.i(
                                if (successLogger === Logger.main) Logger.tag else Logger.tag + ": " + successLogger.name,
                                "relogin succeeded: old=$currentAccount, new=$newAccount"
                            )
                        }
                        // When both accounts exist and their keys differ, this service's author
                        // sections are unfollowed. Otherwise, meaning the keys match or either
                        // account is missing, following is updated for the new account, which may
                        // be null.
                        if (currentAccount != null && newAccount != null && currentAccount.key != newAccount.key) {
                            currentUser.unfollowAuthorSections(serviceName)
                        } else {
                            currentUser.updateFollowingForAccount(newAccount)
                        }
                        // After any successful relogin, every open SectionActivity instance is
                        // finished.
                        FlipboardActivity.forEachInstance(SectionActivity::class.java) { sectionActivity: SectionActivity ->
                            sectionActivity.finish()
                        }
                    } else {
                        // Any result other than RESULT_OK counts as failure, including backing out
                        // of the login screen. On failure the host activity is finished unless
                        // keepActivityAfterFailure is set.
                        if (!keepActivityAfterFailure) {
                            activity.finish()
                        }
                        val failureLogger = Logger.main
                        if (failureLogger.isEnabled) {
                            Log.i(
                                if (failureLogger === Logger.main) Logger.tag else Logger.tag + ": " + failureLogger.name,
                                "relogin failed: $serviceName"
                            )
                        }
                    }
                }
            }

            // Cancel and a dialog cancel behave the same way: clear the guard, dismiss, and finish
            // the host activity unless it is meant to be kept.
            override fun onNegative(dialogFragment: DialogFragment) {
                super.onNegative(dialogFragment)
                flipboardManager.isReloggingIn = false
                dialogFragment.dismiss()
                if (!keepActivityAfterFailure) {
                    activity.finish()
                }
            }

            override fun onCancel(dialogFragment: DialogFragment) {
                super.onCancel(dialogFragment)
                flipboardManager.isReloggingIn = false
                dialogFragment.dismiss()
                if (!keepActivityAfterFailure) {
                    activity.finish()
                }
            }
        })
        // The dialog is shown through the activity's support fragment manager with the tag
        // "relogin".
        dialog.show(activity.supportFragmentManager, "relogin")
    }

    /**
     * Whether the rate prompt was already shown as often as the config allows.
     */
    fun hasExceededRateMeLimit(sharedPrefs: SharedPreferences): Boolean {
        // A missing key counts as zero. With maxTimesToDisplayRateMe of 3, counts 0 through 2
        // allow the prompt and 3 or more block it; a maximum of 0 blocks it from the start.
        return sharedPrefs.getInt("rate_me_shown_count", 0) >= AppConfig.getConfig().maxTimesToDisplayRateMe
    }

    /**
     * Confirms and then applies enabling or disabling ActivityPub federation for the current user.
     */
    fun showActivityPubFederationDialog(
        context: Context,
        enable: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit
    ) {
        val current = FlipboardManager.instance.currentUser
        // When the current federation state already matches the request, no dialog appears and
        // none of the three callbacks run.
        if (current.apEnabled == enable) {
            return
        }

        // The title, message and positive label each depend on enable. The positive label is a
        // dedicated enable string when enabling and plain OK when disabling.
        val dialog = AlertDialogBuilder(context)
        DialogFactory.setTitle(dialog,
                if (enable) {
                    R.string.activity_pub_federation_confirm_enable_title
                } else {
                    R.string.activity_pub_federation_confirm_disable_title
                })

        dialog.setMessage(
                if (enable) {
                    R.string.activity_pub_federation_confirm_enable_message
                } else {
                    R.string.activity_pub_federation_confirm_disable_message
                })

        dialog.setPositiveButton(
                if (enable) {
                    R.string.activity_pub_federation_enable
                } else {
                    R.string.ok_button
                }
        ) { _, _ ->
            onUpdateBegin()
            // onUpdateBegin runs before the request is made.
            FlipboardManager.instance.apiClient.flapNetwork
                .updateActivityPubFederation(enable)
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext { userInfo ->
                    if (!userInfo.success) {
                        // A reply with success false is turned into an error, so it takes the same
                        // doOnError path as a network failure.
                        throw IOException("Error occurred during updateActivityPubFederation")
                    }
                    // The local flag is set from the server's reply rather than from the requested
                    // value.
                    FlipboardManager.instance.currentUser.apEnabled = userInfo.apEnabled
                }
                .doOnError {
                    // On failure onUpdateCancel runs here, and onUpdateEnd still runs afterwards
                    // from doFinally. Callers therefore receive both callbacks in that order.
                    onUpdateCancel()
                    AppLogger.showToast(
                            context,
                            R.string.generic_social_error_message_generic)
                }
                .doFinally { onUpdateEnd() }
                .subscribe(LoggingDisposableObserver())
        }

        dialog.setNegativeButton(R.string.cancel_button) { _, _ ->
            onUpdateCancel()
        }

        // The help button starts no action here; like Cancel, it only calls onUpdateCancel.
        dialog.setNeutralButton(R.string.help_button) { _, _ ->
            onUpdateCancel()
        }

        // onUpdateCancel also runs when the dialog is cancelled by a back press or an outside
        // touch.
        dialog.setOnCancelListener {
            onUpdateCancel()
        }

        dialog.show()
    }

    /**
     * Confirms and then applies switching the current user's profile between private and public.
     */
    fun showPrivateAccountDialog(
        context: Context,
        isPrivate: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit
    ) {
        val user = FlipboardManager.instance.currentUser
        // As with federation, nothing is shown and no callback runs when the profile already has
        // the requested privacy.
        if (user.privateProfile == isPrivate) {
            return
        }

        val dialog = AlertDialogBuilder(context)
        DialogFactory.setTitle(dialog,
                if (isPrivate) {
                    R.string.private_account_confirm_alert_title
                } else {
                    R.string.public_account_confirm_alert_title
                })

        dialog.setMessage(
                if (isPrivate) {
                    R.string.private_account_confirm_alert_message
                } else {
                    R.string.public_account_confirm_alert_message
                })

        // This dialog has only positive and negative buttons, with no neutral one.
        dialog.setPositiveButton(
                if (isPrivate) {
                    R.string.private_account_confirm_button
                } else {
                    R.string.ok_button
                }
        ) { _, _ ->
            onUpdateBegin()
            FlipboardManager.instance.apiClient.flapNetwork
                .updateUserProfilePrivacy(isPrivate)
                .subscribeOnIo()
                .observeOnComputation()
                .doOnNext { userInfo ->
                    if (!userInfo.success) {
                        // A reply with success false becomes an IOException, so it follows the
                        // same cancel-and-toast path as a network error.
                        throw IOException("Error occurred during updateAccountProfile")
                    }
                    // The privacy flag is taken from the server's reply, and the user's magazines
                    // are fetched again after the change.
                    FlipboardManager.instance.currentUser.privateProfile = userInfo.privateProfile
                    FlipboardManager.instance.currentUser.fetchMagazines()
                }
                .doOnError {
                    // As in the federation dialog, a failure calls onUpdateCancel here and then
                    // onUpdateEnd from doFinally.
                    onUpdateCancel()
                    AppLogger.showToast(
                            context,
                            R.string.generic_social_error_message_generic)
                }
                .doFinally { onUpdateEnd() }
                .subscribe(LoggingDisposableObserver())
        }

        dialog.setNegativeButton(R.string.cancel_button) { _, _ ->
            onUpdateCancel()
        }

        // A cancellation by back press or outside touch calls onUpdateCancel.
        dialog.setOnCancelListener {
            onUpdateCancel()
        }

        dialog.show()
    }
}
