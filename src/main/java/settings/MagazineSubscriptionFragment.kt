/*
 * Lists the magazines passed in the arguments as switches sorted by title, all starting on. It
 * collects the ids of those the user switches off. On stop it always returns that id list as a
 * fragment result. It also asks the repository to turn notifications off for those ids when the
 * list is not empty. A missing or empty array leaves no screen built and instead shows a timed
 * message on the container.
 */
package settings

import ads.PerfTracer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.flipboard.data.models.Magazine
import dagger.hilt.android.AndroidEntryPoint
import flipboard.core.R
import javax.inject.Inject
import kotlinx.coroutines.launch
import magazines.MagazineRepository

@AndroidEntryPoint
class MagazineSubscriptionFragment : BasePreferenceFragment() {

    @Inject
    lateinit var magazineRepository: MagazineRepository

    /**
     * Set in onCreatePreferences, which the preference fragment runs during onCreate, before
     * onCreateView reads it.
     */
    private var hasNoSubscriptions: Boolean = false

    // Ids of magazines whose switch was turned off
    private val subscribedMagazineIds: MutableList<String> = mutableListOf()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // A missing key or a value of another type falls back to the empty array below.
        val preferenceArray = arguments?.get("extra_data_subscribed_magazines") as? Array<Magazine>
        val magazinePreferences = preferenceArray ?: emptyArray<Magazine>()
        if (magazinePreferences.isEmpty()) {
            hasNoSubscriptions = true
            return
        }

        // Sorts the array in place, so switches appear alphabetically by title.
        magazinePreferences.sortBy {
            it.title
        }

        for (magazine in magazinePreferences) {
            val preference = SwitchPreferenceCompat(context).apply {
                title = magazine.title
                isChecked = true
                isPersistent = false
                setOnPreferenceChangeListener { _, newValue ->
                    if (newValue == false) {
                        subscribedMagazineIds.add(magazine.id)
                    } else {
                        subscribedMagazineIds.remove(magazine.id)
                    }

                    // Returning true lets the switch take the new state.
                    true
                }
            }
            screen.addPreference(preference)
        }
        preferenceScreen = screen
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (hasNoSubscriptions) {
            // The fragment's own view is not made or attached yet, so the message goes on its container.
            container?.let {
                PerfTracer.showMessage(it, getString(R.string.push_notification_settings_magazines_no_subscriptions_message), 5000)
            }
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStop() {
        // Sent on every stop, with an empty array when nothing was switched off.
        setFragmentResult(
            "response_key_subscribed_magazines",
            Bundle().apply {
                putStringArray("response_data_subscribed_magazines", subscribedMagazineIds.toTypedArray())
            }
        )
        if (subscribedMagazineIds.isNotEmpty()) {
            // Runs in the activity's scope rather than this fragment's; with no activity attached,
            // no update is made.
            activity?.lifecycleScope?.launch {
                magazineRepository.updateNotifications(false, subscribedMagazineIds)
            }
        }

        super.onStop()
    }
}
