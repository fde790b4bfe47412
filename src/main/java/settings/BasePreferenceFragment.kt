package settings

import android.content.Context
import androidx.preference.PreferenceFragmentCompat
import flipboard.service.FlipboardManager
import magazines.MagazineRepository

/**
 * The base that the injection tool gives the settings fragments with injected fields: on attach, before
 * onCreate, it sets the magazine repository of the push notification and magazine subscription pages.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat() {
    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (this) {
            is PushNotificationsFragment -> magazineRepository = repository
            is MagazineSubscriptionFragment -> magazineRepository = repository
        }
    }

    private companion object {
        val repository by lazy { MagazineRepository(FlipboardManager.instance.apiClient.flapSuspendService) }
    }
}
