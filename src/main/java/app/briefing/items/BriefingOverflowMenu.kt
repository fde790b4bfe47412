/*
 * Builds and shows the briefing overflow popup menu. show inflates the menu layout into a
 * focusable PopupWindow, wires each entry, and hides or reveals entries depending on whether the
 * current user is anonymous, whether the home intent resolves on a launcher-capable device, and
 * which consent regime applies. The settings entry and the launcher check share the single intent
 * from createHomeIntent. Editions load asynchronously and go to showEditionPicker on the main
 * thread, which writes the chosen locale to the locale manager's override. The notifications
 * switch keeps its state in the app preferences, and sign-out runs only after a confirmation
 * dialog.
 */
package app.briefing.items

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import app.notify.FcmRegistrar
import app.notify2.BriefingNotifier
import app.rx.LoggingDisposableObserver
import app.util2.DisplayUtils
import app.util2.StringFormatter
import ads.CrashReporter
import ads.DayNightTheme
import ads.DialogFactory
import ads.HelpshiftSupport
import app.consent2.ConsentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import messages.AppLogger
import flipboard.activities.FlipboardActivity
import flipboard.boxer.BoxerApplication
import flipboard.boxer.gui.InternalSettingsActivity
import flipboard.boxer.model.ValidLocale
import flipboard.briefings.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

object BriefingOverflowMenu {

    // Home-screen intent carrying the ZeroPageSetting extra.
    private fun createHomeIntent(): Intent {
        // ACTION_MAIN with CATEGORY_HOME resolves to a home-screen activity, and
        // FLAG_ACTIVITY_NEW_TASK lets it start as its own task; the receiver is given
        // ZeroPageSetting set to true.
        val homeIntent = Intent(Intent.ACTION_MAIN)
        homeIntent.addCategory(Intent.CATEGORY_HOME)
        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        homeIntent.putExtra("ZeroPageSetting", true)

        return homeIntent
    }



    /**
     * The labels array runs parallel to editions, so a dialog index maps straight back to
     * editions[which]. currentPos stays -1 when the current locale matches no edition, which
     * leaves no item checked; if several match, the last one wins. For example, editions [US, UK]
     * with the current locale UK give currentPos 1.
     */
    private fun showEditionPicker(activity: FlipboardActivity, editions: List<ValidLocale>) {
        val snames = Array(editions.size) { "" }
        var currentPos = -1
        val manager = BoxerApplication.instance.localeManager
        val currentLocale = manager.currentLocale
        val len = editions.size
        for (i in 0 until len) {
            snames[i] = editions[i].name
            if (currentLocale == editions[i].locale) {
                currentPos = i
            }
        }
        // There is no confirm button: tapping an item sets the override at once and closes the
        // dialog.
        AlertDialog.Builder(activity)
                .setTitle(R.string.settings_editions_title)
                .setSingleChoiceItems(snames, currentPos) { dialog, which ->
                    BoxerApplication.instance.localeManager.localeOverride = editions[which].locale
                    dialog.dismiss()
                }
                .create()
                .show()
    }

    // =============================================================================================
    // top menu that pops down from context-menu located relative to the anchor-view.
    // =============================================================================================

    fun show(activity: FlipboardActivity, anchor: View) {
        // The layout is inflated without a parent, and the popup sizes itself to wrap its content;
        // the final true makes the popup focusable.
        val contentView = activity.layoutInflater.inflate(R.layout.briefing_overflow_menu, null)
        val popup = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // An empty ColorDrawable gives the popup a transparent, non-null background.
        popup.setBackgroundDrawable(ColorDrawable())

        // display settings
        val homeIntent = createHomeIntent()
        val settingsBtn = contentView.requireViewById<TextView>(R.id.briefing_overflow_menu_settings)
        // The home intent opens with a fade transition, and the popup is left showing.
        settingsBtn.setOnClickListener {
            activity.startActivity(homeIntent)
            activity.overridePendingTransition(R.anim.settings_fade_in, R.anim.settings_fade_out)
        }

        // set theme
        contentView.requireViewById<TextView>(R.id.briefing_overflow_menu_theme).setOnClickListener { DayNightTheme.showThemePicker(activity) }

        // edition picker
        val editionBtn = contentView.requireViewById<TextView>(R.id.briefing_overflow_menu_editions)
        // The edition picker is only for users without a Flipboard account. Sign-out below is only
        // for signed-in users.
        if (FlipboardManager.instance.currentUser.isAnonymous) {
            // The popup is dismissed before loading starts. Results are observed on the main
            // thread so the dialog is built on the UI thread, each emission opens a new picker
            // dialog, and an error shows a network-error message instead.
            editionBtn.setOnClickListener {
                // bring up editions picker
                popup.dismiss()
                val editionsObservable = BoxerApplication.instance.localeManager.availableEditionsObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            showEditionPicker(activity, it)
                        }
                        .doOnError {
                            AppLogger.showError(activity, R.string.network_error_occurred)
                        }
                editionsObservable.subscribe(LoggingDisposableObserver())
            }
        } else {
            // Signed-in users never see the edition entry; they get sign-out further down instead.
            editionBtn.visibility = View.GONE
        }

        // device notifications
        val notificationsButton = contentView.requireViewById<SwitchCompat>(R.id.briefing_overflow_menu_notifications_toggle_switch)
        val prefs = BoxerApplication.instance.preferences

        // The switch defaults to on when the preference has never been written. It is set before
        // the listener is attached, so this initial state does not trigger registration or a usage
        // event.
        notificationsButton.isChecked = prefs.getBoolean("show_notifications", true)

        // The token fetch completes in a callback, while the preference write and the usage event
        // below run right away. A null token is only reported as a non-fatal error, and no
        // registration change is made for it.
        notificationsButton.setOnCheckedChangeListener { buttonView, isChecked ->
            FcmRegistrar.fetchFcmToken { fcmToken ->
                if (fcmToken == null) {
                    CrashReporter.reportNonFatal(IllegalStateException("FCM token not available"))
                } else if (isChecked) {
                    BriefingNotifier.registerWithFlea(FlipboardManager.instance.currentUser, fcmToken)
                } else {
                    BriefingNotifier.unregisterWithFlea(FlipboardManager.instance.currentUser, fcmToken)
                }
            }
            // The new state is saved whether or not a token ever arrives.
            prefs.edit().putBoolean("show_notifications", isChecked).apply()

            val eventAction: UsageEvent.EventAction = if (isChecked) {
                UsageEvent.EventAction.enable_notifications
            } else {
                UsageEvent.EventAction.disable_notifications
            }
            val usageEvent = UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            usageEvent.submit()
        }

        // a click anywhere on the toggle-container toggles the switch
        val notificationsToggleContainer = contentView.requireViewById<LinearLayout>(R.id.briefing_overflow_menu_notifications_toggle)
        // toggle() fires the checked-change listener, so taps on the container go through the same
        // registration, preference and event path as taps on the switch.
        notificationsToggleContainer.setOnClickListener { notificationsButton.toggle() }

        // If launcher functionality not supported, hide these views
        if (!DisplayUtils.canResolveIntent(activity, homeIntent) || !BoxerApplication.isLauncherSupportedOnDevice()) {
            // When either check fails, both the settings entry and the notifications toggle are
            // hidden.
            settingsBtn.visibility = View.GONE
            notificationsToggleContainer.visibility = View.GONE
        }

        // privacy settings
        val manager = ConsentManager
        // The privacy entry is shown only when CCPA or GDPR applies. If both apply, the CCPA label
        // is used.
        if (manager.isCcpaApplies || manager.isGdprApplies) {
            val privacyBtn = contentView.requireViewById<TextView>(R.id.briefing_overflow_menu_privacy_settings)
            val ccpaOrGdpr = if (manager.isCcpaApplies) {
                flipboard.core.R.string.do_not_sell_my_info
            } else {
                flipboard.core.R.string.privacy_settings_title
            }
            privacyBtn.setText(ccpaOrGdpr)
            privacyBtn.visibility = View.VISIBLE
            privacyBtn.setOnClickListener {
                manager.tryShowConsentPrivacyManager(activity)
            }
        }
        // help and feedback
        contentView.requireViewById<TextView>(R.id.briefing_overflow_menu_help_feedback).setOnClickListener {
            // Shows the FAQs and records an open_helpshift_chat usage event under the general
            // category.
            HelpshiftSupport.showFaqs(activity)
            val eventAction = UsageEvent.EventAction.open_helpshift_chat
            val eventCategory = UsageEvent.EventCategory.general
            val usageEvent = UsageEvent.create(eventAction, eventCategory)
            usageEvent.submit()
        }

        // sign out
        if (!FlipboardManager.instance.currentUser.isAnonymous) {
            // These run only for signed-in users, the reverse of the edition-entry condition.
            contentView.requireViewById<View>(R.id.briefing_overflow_menu_sign_out_divider).visibility = View.VISIBLE
            val signOut = contentView.requireViewById<TextView>(R.id.briefing_overflow_menu_sign_out)
            signOut.visibility = View.VISIBLE
            signOut.setOnClickListener {
                // The popup closes before the confirmation dialog opens.
                popup.dismiss()
                val builder = AlertDialogBuilder(activity)
                // The confirmation title is the format string filled with a fixed product name.
                val message = StringFormatter.format(activity.getString(flipboard.core.R.string.confirm_log_out_title_format), "Flipboard")
                DialogFactory.createDialog(builder, message)
                        .setPositiveButton(flipboard.core.R.string.log_out) { dialog, which ->
                            FlipboardManager.instance.logout()
                            activity.bottomSheetLayout.dismissSheet()
                        }
                        .setNegativeButton(flipboard.core.R.string.cancel_button, null)
                        .setMessage(flipboard.core.R.string.confirm_sign_out_msg_flipboard)
                        .show()
            }

        }

        // internal settings, hidden
        val internalSettings = contentView.requireViewById<LinearLayout>(R.id.briefing_overflow_menu_internal_settings)
        // This entry is always hidden here, although its click handler is still wired.
        internalSettings.visibility = View.GONE
        internalSettings.setOnClickListener {
            activity.startActivity(Intent(activity, InternalSettingsActivity::class.java))
            popup.dismiss()
        }

        // showAsDropDown places the popup below the anchor, so subtracting the anchor height moves
        // it up to the anchor's top before the offset is added. For example, an anchor 48px tall
        // with an offset of 8px gives a y offset of -40, so the popup's top sits 8px below the
        // anchor's top.
        val offset = activity.resources.getDimensionPixelSize(R.dimen.profile_popup_space)
        popup.showAsDropDown(anchor, 0, offset - anchor.height, Gravity.TOP)
        // These are set after the popup is shown, so update() is what applies them to the window
        // already on screen.
        popup.isOutsideTouchable = true
        popup.update()
    }
}
