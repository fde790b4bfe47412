/*
 * Builds an account settings screen in code from two categories, each drawn with a divider. The
 * first holds entries for changing the email address, updating the password and opening connected
 * accounts, plus a switch for a private profile. The second holds a log-out entry. Every click
 * listener here returns true, so the click counts as handled. Log-out first shows a confirmation
 * dialog and only then asks FlipboardManager to log out. The privacy switch passes its new value
 * to SocialAccountDialogs, whose callbacks lock, unlock or revert the switch.
 */
package settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.SocialAccountDialogs
import ads.DialogFactory

class AccountSettingsFragment() : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addAccountPreferences(context, screen)
        addLogOutPreference(context, screen)
        // The screen is assigned only after both categories are added, and categories show in the
        // order they were added, so the account group sits above log-out.
        preferenceScreen = screen
    }

    private fun addLogOutPreference(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setShowDivider(true)

        // Turning off icon space removes the empty left inset kept for icons, so these
        // untitled-icon rows line up with the text; every preference here does the same.
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val logOut = Preference(context)
        logOut.setTitle(R.string.log_out)
        // The fragment is passed in explicitly, so the dialog title strings and the later logout
        // call both resolve through this fragment.
        logOut.setOnPreferenceClickListener { showLogOutConfirmation(context, this, it) }
        logOut.isIconSpaceReserved = false
        category.addPreference(logOut)
    }

    /**
     * The title is confirm_log_out_title_format filled with the app title string. The positive
     * button routes to logOut, and the negative button has no listener, so it only dismisses the
     * dialog.
     */
    private fun showLogOutConfirmation(
        context: Context,
        fragment: AccountSettingsFragment,
        preference: Preference
    ): Boolean {
        val dialogBuilder = AlertDialogBuilder(context)
        val title = fragment.getString(
            R.string.confirm_log_out_title_format,
            fragment.getString(R.string.flipboard_app_title)
        )
        DialogFactory.setTitleText(dialogBuilder, title)
        dialogBuilder.setMessage(R.string.confirm_sign_out_msg_flipboard)
        dialogBuilder.setPositiveButton(R.string.log_out) { dialog, which -> logOut(fragment, dialog, which) }
        dialogBuilder.setNegativeButton(R.string.cancel_button, null)
        dialogBuilder.show()
        return true
    }

    /**
     * The dialog and button index are not used. The hosting activity comes from Fragment.activity,
     * which is null whenever the fragment is not attached at the moment the button is pressed.
     */
    private fun logOut(
        fragment: AccountSettingsFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        FlipboardManager.instance.logoutWithActivity(fragment.activity)
    }

    private fun addAccountPreferences(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setShowDivider(true)
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        val changeEmailAddress = Preference(context)
        changeEmailAddress.setTitle(R.string.change_email)
        changeEmailAddress.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openChangeEmail(context, it)
        }
        changeEmailAddress.isIconSpaceReserved = false
        category.addPreference(changeEmailAddress)

        val updatePassword = Preference(context)
        updatePassword.setTitle(R.string.update_password)
        updatePassword.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openUpdatePassword(context, it)
        }
        updatePassword.isIconSpaceReserved = false
        category.addPreference(updatePassword)

        val connectedAccounts = Preference(context)
        connectedAccounts.setTitle(R.string.connected_accounts)
        // This entry uses an intent instead of a click listener, so tapping it makes the
        // preference framework start the activity directly. The title string, the 2 and "settings"
        // go straight to createIntent.
        connectedAccounts.intent = GenericFragmentActivity.createIntent(
            context,
            getString(R.string.connected_accounts),
            2,
            "settings"
        )
        connectedAccounts.isIconSpaceReserved = false
        category.addPreference(connectedAccounts)

        val privacySwitch = SwitchPreferenceCompat(context)
        // The initial state comes from the current user's privateProfile flag and is read once,
        // when the screen is built.
        privacySwitch.setChecked(FlipboardManager.instance.currentUser.privateProfile)
        privacySwitch.setTitle(R.string.privacy_settings_switch_title)
        // A click listener runs after SwitchPreferenceCompat has already toggled itself, so
        // onPrivacySwitchChanged sees the new value.
        privacySwitch.setOnPreferenceClickListener { preference: Preference ->
            onPrivacySwitchChanged(privacySwitch, context, preference)
        }
        privacySwitch.isIconSpaceReserved = false
        category.addPreference(privacySwitch)
    }

    /**
     * Starts GenericActivity with the argument 1. The preference argument is unused.
     */
    private fun openChangeEmail(
        context: Context,
        preference: Preference?
    ): Boolean {
        GenericActivity.start(
            context,
            1
        )
        return true
    }

    /**
     * Same as openChangeEmail but passes 0.
     */
    private fun openUpdatePassword(
        context: Context,
        preference: Preference?
    ): Boolean {
        GenericActivity.start(
            context,
            0
        )
        return true
    }

    /**
     * switchValue is the value the user just selected. The three lambdas disable the switch,
     * re-enable it, and set it back to the opposite of switchValue. For example, turning privacy
     * on gives switchValue true, and the revert sets it to false. When each lambda runs is up to
     * showPrivateAccountDialog.
     */
    private fun onPrivacySwitchChanged(
        privacySwitch: SwitchPreferenceCompat,
        context: Context,
        preference: Preference?
    ): Boolean {
        val switchValue = privacySwitch.isChecked
        SocialAccountDialogs.showPrivateAccountDialog(
            context,
            switchValue,
            { privacySwitch.isEnabled = false },
            { privacySwitch.isEnabled = true },
            { privacySwitch.isChecked = !switchValue }
        )
        return true
    }
}
