/*
 * Builds a push-notification settings screen from the grouped settings in the loaded config. It
 * adds one switch per setting name under a content category and a social category. When magazine
 * notification settings are enabled, a magazine link is appended to the content category. Each
 * switch tap writes into settingStates, a map taken from the current user at construction, and
 * sets subscriptionsChanged. onDestroy writes the map back only when that flag is set. Subscribed
 * magazines come from a coroutine started in the constructor, and both that fetch and results from
 * MagazineSubscriptionFragment refresh the link through updateMagazineLink.
 */
package settings

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenCreated
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import com.flipboard.data.models.Magazine
import flipboard.core.R
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import magazines.MagazineRepository
import ads.PerfTracer
import java.util.Locale

/**
 * Dynamic push notifications settings fragment. This fragment reads the settings info from
 * the config and presents it in grouped UI.
 */
class PushNotificationsFragment() : BasePreferenceFragment() {
    /**
     * It is read only inside the coroutine from fetchMagazineSubscriptions, once the lifecycle
     * reaches CREATED. It must be assigned by then, because reading an unset lateinit property
     * throws.
     */
    lateinit var magazineRepository: MagazineRepository
    /**
     * The map is read once at construction and changed in place by the switch listeners. When it
     * is null, every switch starts unchecked and taps are not stored, though subscriptionsChanged
     * is still set.
     */
    private val settingStates: MutableMap<String, Boolean>? =
        FlipboardManager.instance.currentUser.getPushNotificationSettings()
    private var subscriptionsChanged = false
    /**
     * Filled by the fetch and pruned by fragment results; its size feeds the link summary.
     */
    private val subscribedMagazines = arrayListOf<Magazine>()

    /**
     * This runs in the constructor, before onCreate. The launched block waits in whenCreated until
     * the lifecycle reaches CREATED.
     */
    init {
        fetchMagazineSubscriptions()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        val fetchedSettingInfo = ConfigSettingsLoader.getConfig().pushNotificationSettingsGrouped
        // Without grouped settings in the config the screen stays empty, with no magazine link
        // either.
        if (fetchedSettingInfo != null) {
            addSettingsGroup(
                screen,
                R.string.push_notification_settings_group_title_content,
                fetchedSettingInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )
            addSettingsGroup(
                screen,
                R.string.push_notification_settings_group_title_social,
                fetchedSettingInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }
        preferenceScreen = screen
    }

    private fun addSettingsGroup(
        screen: PreferenceScreen,
        categoryTitle: Int,
        nameList: List<String>?
    ) {
        // A null or empty name list adds nothing: no category header and, for the content group,
        // no magazine link.
        if (nameList?.isNotEmpty() == true) {
            val category = PreferenceCategory(screen.context)
            category.setTitle(categoryTitle)
            category.isIconSpaceReserved = false
            screen.addPreference(category)
            nameList.forEach { settingName ->
                val switchPreference = SwitchPreferenceCompat(screen.context)
                switchPreference.title =
                    FlipboardManager.instance.translateString(settingName)
                // Setting names missing from the stored map start unchecked.
                val currentCheckedState = settingStates?.get(settingName) ?: false
                switchPreference.isChecked = currentCheckedState
                switchPreference.setOnPreferenceClickListener {
                    // The switch has already toggled when the click listener runs, so isChecked is
                    // the new state that is stored and reported.
                    settingStates?.put(settingName, switchPreference.isChecked)
                    subscriptionsChanged = true
                    UsageEvent.create(
                        if (switchPreference.isChecked) {
                            UsageEvent.EventAction.subscribe
                        } else {
                            UsageEvent.EventAction.unsubscribe
                        },
                        UsageEvent.EventCategory.push_message
                    ).set(UsageEvent.CommonEventData.type, "${switchPreference.title.toString().lowercase(Locale.ROOT).replace(" ", "_")}")
                        .submit()
                    true
                }
                switchPreference.isIconSpaceReserved = false
                category.addPreference(switchPreference)
            }
            // Only the content group gets the magazine link, placed after its switches.
            if (categoryTitle == R.string.push_notification_settings_group_title_content) {
                addMagazineLink(screen.context, category)
            }
        }
    }

    /**
     * The link is added disabled, with a loading summary, under a fixed key. updateMagazineLink
     * looks it up by that key to enable it. When the feature is off, no link exists and that
     * lookup finds nothing.
     */
    private fun addMagazineLink(context: Context, category: PreferenceCategory) {
        if (MagazineNotificationSettings.isEnabled()) {
            val preference = Preference(context)
            preference.setTitle(R.string.push_notification_settings_magazines_label)
            preference.setSummary(R.string.loading)
            preference.isIconSpaceReserved = false
            preference.isEnabled = false
            preference.key = "pref_key_magazine_page_link"
            category.addPreference(preference)
        }
    }

    private fun fetchMagazineSubscriptions() {
        // When the feature is off, the repository is never queried.
        if (MagazineNotificationSettings.isEnabled().not()) return
        lifecycleScope.launch {
            whenCreated {
                val magsassa = magazineRepository.getSubscribedMagazines()
                // The list is cleared first, so a null or empty result leaves it empty and the
                // summary shows 0.
                subscribedMagazines.clear()
                if (!magsassa.isNullOrEmpty()) {
                    subscribedMagazines.addAll(magsassa)
                }
                // The preference changes are made on the main dispatcher.
                withContext(Dispatchers.Main) {
                    updateMagazineLink()
                }
            }
        }
    }

    private fun listenMagazineSubscriptionFragmentResponse() {
        // Registered from onCreate. Results under this key are handed to
        // handleMagazineSubscriptionFragmentResponse.
        setFragmentResultListener("response_key_subscribed_magazines") { requestKey: String, bundle ->
            handleMagazineSubscriptionFragmentResponse(requestKey, bundle)
        }
    }

    private fun handleMagazineSubscriptionFragmentResponse(requestKey: String, bundle: Bundle?) {
        if (requestKey == "response_key_subscribed_magazines") {
            // A missing array counts as empty, so nothing is removed but the link is still
            // refreshed.
            val data = bundle?.getStringArray("response_data_subscribed_magazines") ?: arrayOf()
            // Magazines whose id is in the returned array are dropped. For example, subscribed ids
            // a, b, c with data ["a", "c"] leave only b, and the summary count becomes 1.
            subscribedMagazines.removeIf { magazine ->
                data.any { it == magazine.id }
            }
            updateMagazineLink()
        }
    }

    private fun updateMagazineLink() {
        // Does nothing when the link is not on the screen.
        preferenceScreen.findPreference<Preference>("pref_key_magazine_page_link")?.let { link ->
            link.isEnabled = true
            if (subscribedMagazines.isNotEmpty()) {
                // With subscriptions, tapping opens MagazineSubscriptionFragment, which gets the
                // current list as an array in the link's extras.
                link.fragment = MagazineSubscriptionFragment::class.java.name
                link.extras.putSerializable(
                    "extra_data_subscribed_magazines",
                    subscribedMagazines.toTypedArray()
                )
                link.summary = getString(
                    R.string.push_notification_settings_magazines_summary,
                    subscribedMagazines.size
                )
            } else {
                link.summary = getString(
                    R.string.push_notification_settings_magazines_summary,
                    0
                )
                // With no subscriptions, tapping shows a message instead.
                link.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    showNoSubscriptionsMessage(it)
                }
            }
        }
    }

    private fun showNoSubscriptionsMessage(it: Preference?): Boolean {
        // Shows the no-subscriptions text against the fragment's view, with 3000 passed as the
        // third argument.
        PerfTracer.showMessage(
            view,
            getString(R.string.push_notification_settings_magazines_no_subscriptions_message),
            3000
        )
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An enter event for notification settings is logged each time onCreate runs.
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general
        ).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .submit()
        listenMagazineSubscriptionFragmentResponse()
    }

    /**
     * Update the state of the settings when the user exits this screen.
     */
    override fun onDestroy() {
        // Saves only after at least one tap. A switch tapped on and then back off still counts as
        // a change. The save happens before super.onDestroy.
        if (subscriptionsChanged) {
            FlipboardManager.instance.currentUser.setPushNotificationSettings(settingStates)
        }
        super.onDestroy()
    }
}
