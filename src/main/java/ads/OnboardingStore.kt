/*
 * Stores the onboarding state as an int in the settings preferences, and derives from it whether
 * onboarding is pending.
 */
package ads

import androidx.core.content.edit
import flipboard.service.PreferencesStore
import prefs.PreferenceKey
import app.util2.DelegateFactory

object OnboardingStore {

    @JvmStatic
    var state: Int by DelegateFactory.lazyDelegate {
        PreferenceKey.intPreference(PreferencesStore.getSettingsPreferences(), "flipboard.app.PREF_KEY_ONBOARDING_STATE", -1)
    }

    fun clearState() {
        PreferencesStore.getSettingsPreferences().edit {
            remove("flipboard.app.PREF_KEY_ONBOARDING_STATE")
        }
    }

    /**
     * Pending only for 0 or 3; the unset default of -1 is not pending.
     */
    fun getIsOnboardingPending(): Boolean = state.let { it == 0 || it == 3 }
}
