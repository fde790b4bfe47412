/*
 * Builds a debug screen of six tappable rows, each clearing one piece of stored onboarding or hint
 * state so it can be shown again. Rows carry no key; each click listener calls a companion handler
 * that removes preference keys, marks a user communication unseen through UserCommSeenStore, or
 * zeroes the privacy policy timestamp, then returns true to mark the click handled. Some handlers
 * confirm with a Snackbar on the fragment's view, and the privacy policy reset offers an app
 * restart instead.
 */
package settings

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.snackbar.Snackbar
import flipboard.service.PreferencesStore
import ads.UserCommSeenStore
import app.onboarding.FirstLaunchManager

class ResetEduFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)

        Preference(ctx).apply {
            title = "Reset Reader View Edu state"
            isIconSpaceReserved = false
            setOnPreferenceClickListener { preference: Preference ->
                onReaderViewEduReset(preference)
            }
        }.also { screen.addPreference(it) }

        Preference(ctx).apply {
            title = "Reset Paywall Indicator hint state"
            isIconSpaceReserved = false
            setOnPreferenceClickListener { preference: Preference ->
                onPaywallHintReset(preference)
            }
        }.also { screen.addPreference(it) }

        Preference(ctx).apply {
            title = "Reset View History EDU"
            isIconSpaceReserved = false
            setOnPreferenceClickListener { preference: Preference ->
                onViewHistoryEduReset(this@ResetEduFragment, preference)
            }
        }.also { screen.addPreference(it) }

        Preference(ctx).apply {
            title = "Reset Personalize EDU"
            isIconSpaceReserved = false
            setOnPreferenceClickListener { preference: Preference ->
                onPersonalizeEduReset(this@ResetEduFragment, preference)
            }
        }.also { screen.addPreference(it) }

        Preference(ctx).apply {
            title = "Reset Search more Topics prompt"
            isIconSpaceReserved = false
            setOnPreferenceClickListener { preference: Preference ->
                onSearchTopicsPromptReset(this@ResetEduFragment, preference)
            }
        }.also { screen.addPreference(it) }

        Preference(ctx).apply {
            title = "Reset Privacy Policy Updated prompt"
            isIconSpaceReserved = false
            setOnPreferenceClickListener { preference: Preference ->
                onPrivacyPolicyPromptReset(ctx, preference)
            }
        }.also { screen.addPreference(it) }

        // The screen is installed only after all six rows are added, since none depends on
        // another.
        preferenceScreen = screen
    }

    companion object {
        private fun onPersonalizeEduReset(self: ResetEduFragment, preference: Preference): Boolean {
            UserCommSeenStore.setSeenUserComm("personalize_for_you", false)
            // view is null when the fragment's view is not created or already destroyed; the reset
            // still happens and only the Snackbar is skipped.
            self.view?.let {
                Snackbar.make(it, "Personalize EDU state cleared!", Snackbar.LENGTH_SHORT).show()
            }
            return true
        }

        private fun onSearchTopicsPromptReset(self: ResetEduFragment, preference: Preference): Boolean {
            UserCommSeenStore.setSeenUserComm("search_more_topics_tooltip", false)
            self.view?.let {
                Snackbar.make(it, "Search more topics prompt state cleared", Snackbar.LENGTH_SHORT).show()
            }
            return true
        }

        private fun onPrivacyPolicyPromptReset(ctx: Context, preference: Preference): Boolean {
            // Zeroes the last-seen time rather than removing it; the dialog notes the prompt is
            // only checked on cold launch, which is why a restart is offered.
            FirstLaunchManager.privacyPolicyLastSeenSeconds = 0L
            AppRestarter.showRestartDialog(ctx, "Privacy Policy Updated prompt state cleared", "Prompt only appears on cold launch")
            return true
        }

        private fun onReaderViewEduReset(preference: Preference): Boolean {
            // The core-ktx edit applies asynchronously by default, so the key is gone from memory
            // at once and written to disk later.
            PreferencesStore.getSettingsPreferences().edit {
                // Removing the key, not writing false, lets readers fall back to their own
                // default. This handler and onPaywallHintReset give no on-screen confirmation.
                remove("reader_view_visited")
            }
            return true
        }

        private fun onPaywallHintReset(preference: Preference): Boolean {
            PreferencesStore.getSettingsPreferences().edit {
                remove("pref_key_auto_show_paywall_indicator_hint")
            }
            return true
        }

        private fun onViewHistoryEduReset(self: ResetEduFragment, preference: Preference): Boolean {
            // Both view-history flags are cleared in one edit, so they are removed together.
            PreferencesStore.getSettingsPreferences().edit {
                remove("view_history_edu_seen")
                remove("view_history_home_edu_seen")
            }
            self.view?.let {
                Snackbar.make(it, "View History EDU state cleared!", Snackbar.LENGTH_SHORT).show()
            }
            return true
        }
    }
}
