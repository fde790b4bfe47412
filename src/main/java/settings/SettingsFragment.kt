/*
 * Builds the main settings screen in code and calls seven category helpers in a fixed order inside
 * onCreatePreferences. Each helper creates a category, attaches it to the shared PreferenceScreen,
 * then fills it with rows. Each row opens a sub-fragment, starts an activity or runs a click
 * listener. Rows whose summaries depend on stored values get keys, so preferenceListener can find
 * and refresh them. That listener is registered in onCreate and removed in onDestroy. The
 * content-guide fetch subscription is kept in a field so onDestroy can dispose it.
 */
package settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.consent2.ConsentManager
import flipboard.activities.AccountLoginActivity
import app.rx.LoggingDisposableObserver
import io.reactivex.rxjava3.disposables.Disposable
import app.util2.observeOnComputation
import ads.DayNightTheme
import ads.DialogFactory
import ads.HelpshiftSupport
import ads.IntentFactory
import ads.LocationTopics
import flipboard.activities.AboutActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.ConfigSettingsLoader
import flipboard.service.ContentGuideManager
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.SocialAccountDialogs
import flipboard.toolbox.usage.UsageEvent
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder

/**
 * Several rows cast the host with as? FlipboardActivity and do nothing when the host is another
 * type or the fragment is detached.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Holds the content-guide subscription created in addContentCategory; disposed in onDestroy so
     * the summary callback stops once the fragment is gone.
     */
    private var contentGuideDisposable: Disposable? = null

    /**
     * Starts the login flow only when hosted by a FlipboardActivity; otherwise the tap has no
     * effect.
     */
    private fun showLoginScreen(inFirstLaunch: Boolean) {
        (activity as? FlipboardActivity)?.let {
            AccountLoginActivity.startLoginFlow(
                activity = it,
                navFrom = "settings",
                shouldShowFirstLaunch = inFirstLaunch,
                requestCode = 1337
            ) { result ->
                context?.let { c ->
                    if (result.isSignUpOrLoginCompleted) {
                        // Only a completed sign-up or login restarts the app; a cancelled flow
                        // leaves settings as they are. context is null if the fragment was
                        // detached while the flow ran, and then nothing restarts.
                        val intent = LaunchActivity.createIntent(c, "settings")
                        // NEW_TASK with CLEAR_TASK discards the current task's back stack,
                        // including this settings screen, so the app relaunches from a fresh state
                        // for the new account.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                }
            }
        }
    }

    private fun addAdvancedCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            setTitle(R.string.settings_advanced_title)
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(ctx).apply {
                key = "pref_key_reduce_data_usage"
                // isPersistent is false. The key exists only so preferenceListener can find this
                // row and refresh its summary when "mobile_data" changes; nothing is stored under
                // it.
                isPersistent = false
                setTitle(R.string.settings_mobile_data)
                setSummary(MobileDataFragment.summaryRes)
                fragment = MobileDataFragment::class.java.name
                isIconSpaceReserved = false
                addPreference(this)
            }

            PreferenceWithContextualHelp(ctx, "550").apply {
                key = "pref_key_content_cache"
                isPersistent = false
                setTitle(R.string.settings_content_cache)
                // Summary is computed once here; later changes to cache_size or cache_location
                // reach it through preferenceListener.
                summary = CacheSettingsFragment.getCacheSummary()
                fragment = CacheSettingsFragment::class.java.name
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun getMutedAuthorsSummary(): String {
        val state = FlipboardManager.instance.currentUser.userState?.state?.data
        // Muted authors and muted source domains are counted together, and a missing user state
        // counts as zero. For 2 muted authors and 1 muted domain, muteCount is 3 and the plural
        // format is filled with 3. Exactly 1 uses the singular format, and 0 uses the none string.
        val muteCount = (state?.mutedAuthors?.size ?: 0) + (state?.mutedSourceDomains?.size ?: 0)
        return when {
            muteCount == 0 -> getString(R.string.settings_muted_authors_none)
            muteCount == 1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, muteCount)
        }
    }

    private fun addContentCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            setTitle(R.string.content_options)
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(ctx).apply {
                setTitle(R.string.settings_muted_authors_title)
                setSummary(getMutedAuthorsSummary())
                // This summary is not tracked by preferenceListener, so it is recomputed in the
                // result callback after MuteActivity returns, whatever its result.
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.let { activity ->
                        activity.startActivityWithCallback(
                            Intent(ctx, MuteActivity::class.java),
                            1338
                        ) { _, _, _ ->
                            setSummary(getMutedAuthorsSummary())
                        }
                    }
                    // Returning true marks the click as handled.
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(ctx).apply {
                setTitle(R.string.blocked_people)
                intent = Intent(ctx, ManageBlockedUsersActivity::class.java)
                isIconSpaceReserved = false
                addPreference(this)
            }

            // Only added when the host activity is a FlipboardActivity, which also makes the later
            // cast in the listener succeed.
            if (activity is FlipboardActivity && LocationTopics.isLocationFeatureAvailable) {
                Preference(ctx).apply {
                    setTitle(R.string.settings_add_local_content_title)
                    setOnPreferenceClickListener {
                        LocationTopics.checkAndRequestLocation(activity as FlipboardActivity, usageForAnalytics = "settings")
                        // Returns false, but the row has no fragment or intent, so no further
                        // handling follows the click.
                        false
                    }
                    isIconSpaceReserved = false
                    addPreference(this)
                }
            }

            PreferenceWithContextualHelp(ctx, "394").apply {
                setTitle(R.string.settings_content_guide_title)
                fragment = ContentGuideEditionFragment::class.java.name
                // The summary stays unset until fetchContentGuide emits. Every emission rereads
                // ContentGuideManager.currentEdition rather than using the emitted value.
                // LoggingDisposableObserver consumes the stream, and the returned Disposable is
                // kept for onDestroy.
                contentGuideDisposable = ContentGuideManager.fetchContentGuide().observeOnComputation()
                    .doOnNext {
                        summary = getContentGuideSummary()
                    }
                    .subscribeWith(LoggingDisposableObserver())
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun getContentGuideSummary(): String {
        val edition = ContentGuideManager.currentEdition
        // Falls back to the none string when no edition is selected.
        return edition?.displayName ?: getString(R.string.settings_content_guide_none)
    }

    private fun addDisplayCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            setTitle(R.string.settings_display_options)
            isIconSpaceReserved = false
            screen.addPreference(this)
            // The reading-mode row is left out when isBoxerApp or isTablet is true.
            // preferenceListener's findPreference then returns null for "pref_key_display_mode"
            // and the refresh is skipped.
            if (!FlipboardManager.instance.isBoxerApp && !FlipboardManager.instance.isTablet) {
                Preference(ctx).apply {
                    key = "pref_key_display_mode"
                    isPersistent = false
                    setTitle(R.string.feed_display_setting_mode)
                    setSummary(ReadingModeFragment.summaryRes)
                    fragment = ReadingModeFragment::class.java.name
                    isIconSpaceReserved = false
                    addPreference(this)
                }
            }

            PreferenceWithContextualHelp(ctx, "1583").apply {
                setTitle(R.string.item_display_mode_setting)
                setSummary(DisplayModeSettingsFragment.summaryRes)
                fragment = DisplayModeSettingsFragment::class.java.name
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(ctx).apply {
                key = "pref_key_display_theme"
                isPersistent = false
                setTitle(R.string.theme_options_title)
                setSummary(DayNightTheme.savedMode.displayNameResId)
                fragment = ThemeModeFragment::class.java.name
                isIconSpaceReserved = false
                addPreference(this)
            }

            // Unlike the keyed rows above, this one persists. Its checked state is saved under
            // "fullscreen" in the preferences file named in onCreatePreferences, and it falls back
            // to false when nothing is stored.
            CheckBoxPreference(ctx).apply {
                key = "fullscreen"
                setTitle(R.string.settings_full_screen)
                setDefaultValue(java.lang.Boolean.FALSE)
                // The checkbox toggles and stores its new state before this listener runs, so the
                // stored value already reflects the click when applyFullscreen is called.
                setOnPreferenceClickListener {
                    (activity as? FlipboardActivity)?.applyFullscreen()
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun addFlipsterCategory(ctx: Context, screen: PreferenceScreen) {
        // Only shown on internal builds
        if (FlipboardManager.instance.isInternalBuild) {
            // Rows in this category open their sub-fragments by class name and use literal titles
            // instead of string resources.
            PreferenceCategory(ctx).apply {
                setTitle(R.string.settings_header_flipster)
                isIconSpaceReserved = false
                screen.addPreference(this)

                if (FlipboardManager.instance.isInternalBuild) {
                    Preference(ctx).apply {
                        title = "Tools"
                        fragment = InternalToolsFragment::class.java.name
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                    Preference(ctx).apply {
                        title = "Edu & Hints"
                        fragment = ResetEduFragment::class.java.name
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                }

                Preference(ctx).apply {
                    title = "Ads"
                    fragment = DebugSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                    addPreference(this)
                }

                if (FlipboardManager.instance.isInternalBuild) {
                    Preference(ctx).apply {
                        title = "Labs"
                        fragment = FeatureFlagsSettingsFragment::class.java.name
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                    Preference(ctx).apply {
                        title = "Experiments"
                        fragment = SearchTopicsOverrideSettingsFragment::class.java.name
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                    Preference(ctx).apply {
                        title = "Debug Logs"
                        fragment = FlogSettingsFragment::class.java.name
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                }
            }
        }
    }

    private fun addNotificationsCategory(ctx: Context, screen: PreferenceScreen) {
        // This category is collapsible and is given no title, unlike the other categories.
        FLPreferenceCategory(ctx).apply {
            isCollapsible = true
            isIconSpaceReserved = false
            screen.addPreference(this)

            // The manage-notifications row needs both the grouped push settings from the config
            // and the user's own push settings; if either is null the row is omitted.
            if (ConfigSettingsLoader.getConfig().pushNotificationSettingsGrouped != null && FlipboardManager.instance.currentUser.pushNotificationSettings != null) {
                PreferenceWithContextualHelp(ctx, "537").apply {
                    setTitle(R.string.settings_manage_notifications_title)
                    fragment = PushNotificationsFragment::class.java.name
                    isIconSpaceReserved = false
                    addPreference(this)
                }
            }

            Preference(ctx).apply {
                setTitle(R.string.widget_settings)
                fragment = WidgetSettingsFragment::class.java.name
                isIconSpaceReserved = false
                addPreference(this)
            }

            val consentManager = ConsentManager
            // The privacy row appears when either CCPA or GDPR applies. When both apply, the "do
            // not sell" title wins because isCcpaApplies is checked first.
            if (consentManager.isCcpaApplies || consentManager.isGdprApplies) {
                Preference(ctx).apply {
                    setTitle(if (consentManager.isCcpaApplies) R.string.do_not_sell_my_info else R.string.privacy_settings_title)
                    setOnPreferenceClickListener {
                        (activity as? FlipboardActivity)?.let {
                            ConsentManager.tryShowConsentPrivacyManager(it)
                        }
                        true
                    }
                    isIconSpaceReserved = false
                    addPreference(this)
                }
            }
        }
    }

    /**
     * Shared by both the settings and the user SharedPreferences (see onCreate), so a matching key
     * from either file triggers it. Each stored key maps to the keyed row whose summary depends on
     * it; for example, a change to "cache_location" refreshes "pref_key_content_cache". Unlisted
     * keys are ignored, and findPreference returns null when a row was not built, so nothing
     * happens then.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "mobile_data" ->
                findPreference<Preference>("pref_key_reduce_data_usage")
                    ?.setSummary(MobileDataFragment.summaryRes)
            "pref_key_ngl_toggle" ->
                findPreference<Preference>("pref_key_display_mode")
                    ?.setSummary(ReadingModeFragment.summaryRes)
            "cache_size", "cache_location" ->
                findPreference<Preference>("pref_key_content_cache")
                    ?.setSummary(CacheSettingsFragment.getCacheSummary())
            "pref_key_day_night_mode" ->
                findPreference<Preference>("pref_key_display_theme")
                    ?.setSummary(DayNightTheme.savedMode.displayNameResId)
        }
    }

    private fun addAboutCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            setTitle(R.string.settings_about_title)
            isIconSpaceReserved = false
            screen.addPreference(this)

            Preference(ctx).apply {
                setTitle(R.string.settings_help_and_contact_us_title)
                setOnPreferenceClickListener {
                    // activity is null once the fragment is detached; the FAQ screen is then not
                    // shown.
                    activity?.let {
                        HelpshiftSupport.showFaqs(it)
                    }
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(ctx).apply {
                setTitle(R.string.about_vc_title)
                // Builds "<app title> <versionName>, <buildNumber>", for example "App 1.2.3, 456"
                // for version 1.2.3 and build 456.
                setSummary(getString(R.string.flipboard_app_title) + " " + FlipboardManager.instance.versionName + ", " + FlipboardManager.instance.buildNumber)
                intent = Intent(ctx, AboutActivity::class.java)
                isIconSpaceReserved = false
                addPreference(this)
            }

            Preference(ctx).apply {
                setTitle(R.string.about_screen_privacy_policy)
                setOnPreferenceClickListener {
                    // The privacy policy URL is read from the config each time the row is tapped,
                    // not when the row is built.
                    IntentFactory.openWebPage(
                        ctx,
                        getString(R.string.about_screen_privacy_policy),
                        ConfigSettingsLoader.getConfig().privacyPolicyURLString,
                        "settings"
                    )
                    true
                }
                isIconSpaceReserved = false
                addPreference(this)
            }
        }
    }

    private fun addAccountCategory(ctx: Context, screen: PreferenceScreen) {
        PreferenceCategory(ctx).apply {
            setTitle(R.string.settings_account_options)
            isIconSpaceReserved = false
            screen.addPreference(this)

            // Anonymous users get sign-up, login and erase rows, except when isBoxerApp is true,
            // where the category stays empty. Signed-in users get the account and profile rows
            // and, conditionally, the federation switch.
            if (FlipboardManager.instance.currentUser.isAnonymous) {
                if (!FlipboardManager.instance.isBoxerApp) {
                    Preference(ctx).apply {
                        setTitle(R.string.fl_account_create_button_title)
                        setSummary(R.string.fl_account_signup_subheader)
                        setOnPreferenceClickListener {
                            // The Boolean picks whether the login flow shows its first-launch
                            // variant: sign-up passes false and login passes true.
                            showLoginScreen(false)
                            true
                        }
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                    Preference(ctx).apply {
                        setTitle(R.string.login_button)
                        setSummary(R.string.fl_account_login_subheader)
                        setOnPreferenceClickListener {
                            showLoginScreen(true)
                            true
                        }
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                    Preference(ctx).apply {
                        setTitle(R.string.erase_content_and_settings_row_title)
                        setOnPreferenceClickListener {
                            // An enter event is submitted when the prompt opens, and a matching
                            // exit event is submitted when it closes.
                            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                                submit(true)
                            }
                            // Captured by both the accept handler and the dismiss listener, so the
                            // exit event can report whether the user confirmed.
                            var positiveButtonTapped = false
                            val builder = AlertDialogBuilder(ctx)
                            DialogFactory.setTitle(builder, R.string.erase_content_and_settings_prompt_title)
                            builder.setMessage(R.string.erase_content_and_settings_prompt_message)
                            builder.setPositiveButton(R.string.erase_content_and_settings_prompt_accept) { _, _ ->
                                positiveButtonTapped = true
                                FlipboardManager.instance.logoutWithActivity(activity)
                            }
                            builder.setNegativeButton(R.string.cancel_button, null)
                            // The dismiss listener runs however the dialog closes: accept, cancel,
                            // back or an outside tap. So each enter event is followed by an exit
                            // event, with success 1 only after accept and 0 otherwise.
                            builder.setOnDismissListener {
                                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                                    set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
                                    submit(true)
                                }
                            }
                            builder.show()
                            true
                        }
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                }
            } else {
                Preference(ctx).apply {
                    setTitle(R.string.flipboard_account_settings_title)
                    fragment = AccountSettingsFragment::class.java.name
                    isIconSpaceReserved = false
                    addPreference(this)
                }
                Preference(ctx).apply {
                    setTitle(R.string.edit_profile)
                    intent = Intent(ctx, UpdateAccountActivity::class.java)
                    isIconSpaceReserved = false
                    addPreference(this)
                }
                // Shown only for users whose apEnabled is already true, and only when ActivityPub
                // features are enabled in the config or the build is internal.
                if ((ConfigSettingsLoader.getConfig().enableActivityPubFeatures || FlipboardManager.instance.isInternalBuild) && FlipboardManager.instance.currentUser.apEnabled) {
                    SwitchPreferenceCompat(ctx).apply {
                        // Given the condition above, the switch always starts checked.
                        isChecked = FlipboardManager.instance.currentUser.apEnabled
                        setTitle(R.string.settings_federation_options)
                        setOnPreferenceClickListener {
                            // By the time this listener runs the switch has already toggled, so
                            // checked is the state the user asked for. The failure callback sets
                            // it back to !checked, the state before the tap.
                            val checked = this@apply.isChecked
                            // Disable the switch while the request runs; revert it if the change fails
                            SocialAccountDialogs.showActivityPubFederationDialog(
                                ctx,
                                checked,
                                { isEnabled = false },
                                { isEnabled = true }
                            ) {
                                isChecked = !checked
                            }
                            true
                        }
                        isIconSpaceReserved = false
                        addPreference(this)
                    }
                }
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preferences name must be set before any row is created so persisted rows such as
        // "fullscreen" read and write that file. Categories appear in the order the helpers run
        // below.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val ctx = requireContext()
        val screen = preferenceManager.createPreferenceScreen(ctx)
        addAccountCategory(ctx, screen)
        addNotificationsCategory(ctx, screen)
        addDisplayCategory(ctx, screen)
        addContentCategory(ctx, screen)
        addAdvancedCategory(ctx, screen)
        addAboutCategory(ctx, screen)
        addFlipsterCategory(ctx, screen)
        // The screen is installed only after every category and row has been added to it.
        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Listens on both files because the watched keys are split across them, and each
        // registration is undone in onDestroy. SharedPreferences holds listeners weakly, so
        // keeping the listener in a field keeps it reachable.
        PreferencesStore.getSettingsPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
        PreferencesStore.getUserPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        PreferencesStore.getSettingsPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        PreferencesStore.getUserPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        // Disposing stops later content-guide emissions from writing a summary after the fragment
        // is destroyed.
        contentGuideDisposable?.dispose()
        super.onDestroy()
    }

    companion object
}
