/*
 * Builds a hidden settings screen of developer tools in code and wires each entry to an action:
 * server and locale overrides, mock push notifications, consent overrides, a forced section
 * template, a test crash and a viewer that loads a section from an issue attachment.
 * onCreatePreferences fills one PreferenceScreen through a series of add*Prefs helpers, each of
 * which creates a category and attaches its entries. Entries with keys store their values in the
 * shared preferences file, and the companion getters read those same keys back through
 * PreferencesStore. Network work for the issue viewer runs in a coroutine scope owned by the
 * fragment, which onDestroy cancels.
 */
package settings

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.consent2.ConsentManager
import app.di.LocaleOverride
import app.notification.NotificationDisplay
import dialogs.JustWaitDialog
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.gui.section.SectionLinkHandler
import flipboard.gui.section.SectionTemplateManager
import flipboard.model.NotificationMessage
import flipboard.model.NotificationMessage.Group
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlapBaseUrlSettings
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import messages.AppLogger

class InternalToolsFragment : PreferenceFragmentCompat() {
    /**
     * Parent job of scope; being a SupervisorJob, a failed child coroutine does not cancel the
     * others, and cancelling it in onDestroy stops any lookup still running.
     */
    private val job = SupervisorJob()
    /**
     * Launches default to the main thread; tryOpenDebugSection moves its own work to
     * Dispatchers.IO.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    companion object {
        // Summary text for the locale entry, recomputed after each pick so the entry shows the
        // current state.
        private fun getLocaleSummary(): String {
            fun buildLocaleSummary(): String {
                // The + binds tighter than ?:, so the suffix is added only to the default: an
                // override of "fr" shows as "fr", while no override shows the default locale
                // followed by " (following system locale)".
                return LocaleOverride.currentLocaleOverride
                    ?: LocaleOverride.defaultLocale + " (following system locale)"
            }
            return buildLocaleSummary()
        }

        // Same key as the staging checkbox in addConsentPrefs; false until that box has been
        // checked.
        val isConsentStagingEnabled: Boolean
            get() = PreferencesStore.getSettingsPreferences().getBoolean("pref_key_use_consent_staging_environment", false)

        // Consent overrides are stored as the ordinal of OverrideMode
        val isCcpaConsentEnabled: Boolean
            get() {
                // A missing value falls back to "0", the NO_OVERRIDE ordinal. The list only offers
                // the ordinal strings "0", "1" and "2", so toInt succeeds on values this screen
                // wrote.
                val ccpaOverride = (PreferencesStore.getSettingsPreferences()
                    .getString("pref_key_override_enable_ccpa_consent", null) ?: "0").toInt()
                // Example: a stored "2" matches FORCE_DISABLE and gives false, whatever the remote
                // config says; "0" defers to the config flag, inverted because the config stores a
                // disable switch.
                return when (ccpaOverride) {
                    OverrideMode.FORCE_ENABLE.ordinal -> true
                    OverrideMode.FORCE_DISABLE.ordinal -> false
                    else -> !ConfigSettingsLoader.getConfig().disableConsentCCPA
                }
            }

        // Same scheme as CCPA, under its own key, with the config's disableConsentGDPR flag as the
        // fallback.
        val isGdprConsentEnabled: Boolean
            get() {
                val gdprOverride = (PreferencesStore.getSettingsPreferences()
                    .getString("pref_key_override_enable_gdpr_consent", null) ?: "0").toInt()
                return when (gdprOverride) {
                    OverrideMode.FORCE_ENABLE.ordinal -> true
                    OverrideMode.FORCE_DISABLE.ordinal -> false
                    else -> !ConfigSettingsLoader.getConfig().disableConsentGDPR
                }
            }

        // Backed by the server tracing switch in addServerPrefs; false until it is turned on.
        val isServerTracingEnabled: Boolean
            get() = PreferencesStore.getSettingsPreferences().getBoolean("force_enable_server_tracing", false)

        // The order of these constants is part of the stored data: reordering them would change
        // what saved ordinals mean. displayName is the text shown in the consent list dialogs.
        private enum class OverrideMode(val displayName: String) {
            NO_OVERRIDE("(No override)"),
            FORCE_ENABLE("Force enable"),
            FORCE_DISABLE("Force disable");
        }
    }

    /**
     * Returns a click handler rather than running immediately. The picker's callback rewrites the
     * entry's summary with the chosen template name, and the handler returns true to mark the
     * click as handled.
     */
    private fun buildForceTemplate(context: Context, thisApplyPreference: Preference) =
            { _: Preference ->
                SectionTemplateManager.showTemplatePicker(context) { selected: String ->
                    thisApplyPreference.setSummary(selected)
                }
                true
            }

    /**
     * Deliberately uncaught so crash reporting can be exercised; it never returns normally.
     */
    private fun throwTestCrash(preference: Preference): Boolean {
        throw RuntimeException("Test crash")
    }

    /**
     * Runs before the new value is saved, so the stored value is still the old one. The restart
     * prompt appears only when the choice really changed, and returning true lets the change be
     * saved.
     */
    private fun onAppModeChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        if (newValue != PreferencesStore.getSettingsPreferences()
                .getString("pref_app_mode_override", null)
        ) {
            AppRestarter.showRestartDialog(context, "Application Mode Changed")
        }
        return true
    }

    /**
     * A switch change always flips the value, so the prompt is shown without comparing values.
     */
    private fun onShowLocalTopicsChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        AppRestarter.showRestartDialog(context, "Should show local topics dialog changed")
        return true
    }

    /**
     * Opens an input dialog for an issue number. Both open buttons pass the same EditText to their
     * handlers, which differ only in the carousel flag.
     */
    private fun onJiraAttachmentClicked(context: Context, preference: Preference): Boolean {
        // Prefilled with the last number tryOpenDebugSection saved, so a repeat lookup needs no
        // typing.
        val jiraNumberInput = PreferencesStore.getSettingsPreferences().getString("pref_default_jira_number", "")
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        // The non-null assertion makes a layout without this id fail at once, before any dialog is
        // built.
        val editTextInput = view.findViewById<EditText>(R.id.dialog_edit_text_input)!!
        with(editTextInput) {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(jiraNumberInput)
        }

        // Positive opens the section normally; neutral opens it with the home carousel flag;
        // cancel only closes the dialog.
        val dialog = MaterialAlertDialogBuilder(context)
                .setTitle("Enter Jira number")
                .setView(view)
                .setPositiveButton("Open") { di, i -> onJiraOpenClicked(editTextInput, di, i)  }
                .setNeutralButton("Open in HomeCarousel") { di, i -> onJiraOpenInHomeCarouselClicked(editTextInput, di, i)  }
                .setNegativeButton(R.string.cancel_button, null)
                .create()

        // Asks for the keyboard to be shown as soon as the dialog appears, since the dialog exists
        // only to take typed input.
        dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editTextInput.requestFocus()
        // With the whole prefilled number selected, typing replaces it instead of appending to it.
        editTextInput.selectAll()
        return true
    }

    private fun onJiraOpenClicked(
        editTextInput: EditText,
        di: DialogInterface,
        i: Int
    ) {
        // Trimmed so stray spaces do not reach the issue lookup or the saved default.
        val jiraNumberInput = editTextInput.text.toString().trim()
        tryOpenDebugSection(jiraNumberInput, false)
    }

    private fun onJiraOpenInHomeCarouselClicked(
        editTextInput: EditText,
        di: DialogInterface,
        i: Int
    ) {
        val jiraNumberInput = editTextInput.text.toString().trim()
        tryOpenDebugSection(jiraNumberInput, true)
    }

    /**
     * Adds the category to the screen first and then its entries. Inside the nested with blocks,
     * addPreference(this) resolves to the enclosing category, since a plain Preference has no such
     * method.
     */
    private fun addServerPrefs(context: Context, screen: PreferenceScreen) {
        with(PreferenceCategory(context)) {
            setTitle("Server")
            setIconSpaceReserved(false)
            screen.addPreference(this)
            with(Preference(context)) {
                setTitle("Flap base URL")
                setSummary(FlapBaseUrlSettings.baseUrl)
                // this is the URL entry itself, passed on so the dialog callback can refresh its
                // summary.
                setOnPreferenceClickListener { onFlapUrlClicked(context, this, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
            with(SwitchPreferenceCompat(context)) {
                // The key that isServerTracingEnabled reads.
                setKey("force_enable_server_tracing")
                setTitle("Force enable server tracing")
                setDefaultValue(false)
                setIconSpaceReserved(false)
                addPreference(this)
            }
            with(Preference(context)) {
                setTitle("Request Logs")
                setOnPreferenceClickListener { onRequestLogsClicked(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    /**
     * The summary update and restart prompt sit inside the dialog callback, so they happen only
     * after an override has been chosen.
     */
    private fun onFlapUrlClicked(context: Context, preference: Preference, it: Preference): Boolean {
        FlapBaseUrlSettings.showBaseUrlOverrideDialog(context) {
            preference.setSummary(FlapBaseUrlSettings.baseUrl)
            AppRestarter.showRestartDialog(context, "Flap base URL changed")
        }

        return true
    }

    /**
     * Opens a generic fragment host titled "Request Logs"; the numeric and string arguments are
     * passed through unchanged to createIntent.
     */
    private fun onRequestLogsClicked(context: Context, it: Preference): Boolean {
        val logFetchActivityIntent = GenericFragmentActivity
                .createIntent(context, "Request Logs", 3, "settings")
        startActivity(logFetchActivityIntent)
        return true
    }

    /**
     * Callable from the IO coroutine; it switches to the main thread before showing the toast. A
     * null message, such as from an exception without one, shows nothing.
     */
    private suspend fun showToastOnMainThread(message: String?) {
        withContext(Dispatchers.Main) {
            message?.let {
                AppLogger.showToast(requireContext(), it)
            }
        }
    }

    /**
     * Shows a wait dialog and saves the number before the network call, so the number is
     * remembered even when the lookup fails.
     */
    private fun tryOpenDebugSection(jiraNumberInput: String, isInHomeCarousel: Boolean) {
        val dialog = JustWaitDialog(activity, "Just wait ⏳")
        dialog.show()
        // apply() writes in the background and returns at once, which keeps the click handler from
        // blocking.
        PreferencesStore.getSettingsPreferences().edit().apply {
            putString("pref_default_jira_number", jiraNumberInput)
            apply()
        }

        // Runs in the fragment's scope, so destroying the fragment cancels the lookup at its next
        // suspension point.
        scope.launch(Dispatchers.IO) {
            try {
                val jiraApi = FlipboardManager.instance.jiraClient.api

                val jiraIssue = jiraApi.getIssue(jiraNumberInput)
                // Only the first attachment named exactly "selectedSection.json" is used; an issue
                // without attachments yields null here.
                val selectedSectionJsonUrl = jiraIssue.fields.attachments?.find {
                    it.filename == "selectedSection.json"
                }?.jsonUrl

                // Without that attachment there is nothing to open, so the user sees an error
                // toast and the wait dialog is closed.
                if (selectedSectionJsonUrl != null) {
                    tryOpenDebugSectionWithJsonUrl(
                        selectedSectionJsonUrl,
                        jiraNumberInput,
                        dialog,
                        isInHomeCarousel
                    )
                } else {
                    showToastOnMainThread("Error retrieving selected section from given issue")
                    dialog.dismiss()
                }
            } catch (e: Throwable) {
                // Any failure, including a network error or an unknown issue number, ends the same
                // way: toast the message and close the wait dialog.
                showToastOnMainThread(e.message)
                dialog.dismiss()
            }
        }
    }

    /**
     * Second step of the viewer: downloads the attachment's JSON and turns it into a section the
     * app can open. The wait dialog is closed on both success and failure.
     */
    private suspend fun tryOpenDebugSectionWithJsonUrl(
        selectedSectionJsonUrl: String,
        jiraNumberInput: String,
        dialog: Dialog,
        isInHomeCarousel: Boolean
    ) {
        try {
            val sectionApi = FlipboardManager.instance.jiraClient.api
            val sectionResponse = sectionApi.getSelectedSectionWithUrl(selectedSectionJsonUrl)
            // The id includes the issue number, so for "1234" it ends in "debug_section_1234" and
            // sections from different issues stay distinct. A missing title is replaced with
            // placeholder text.
            val sectionLink = SectionLinkHandler.createSyntheticSection(
                "flipboard/synthetic/debug_section_$jiraNumberInput",
                sectionResponse.tocSection.feedType,
                sectionResponse.tocSection.title ?: "This section didn't have a title",
                sectionResponse.sidebar,
                sectionResponse.items
            )

            // The extra tells the opened section whether to show itself inside a mock home
            // carousel, following the button the user pressed.
            sectionLink.open(requireContext(), "internalToolsFragment") {
                putExtra("mock_home_carousel", isInHomeCarousel)
            }
            dialog.dismiss()
        } catch (e: Throwable) {
            showToastOnMainThread(e.message)
            dialog.dismiss()
        }
    }

    /**
     * One entry whose summary comes from getLocaleSummary; clicking it opens the locale picker.
     */
    private fun addLocalizationPrefs(context: Context, screen: PreferenceScreen) {
        with(PreferenceCategory(context)) {
            setTitle("Localization")
            setIconSpaceReserved(false)
            screen.addPreference(this)
            with(Preference(context)) {
                setTitle("Locale Override")
                setSummary(getLocaleSummary())
                setOnPreferenceClickListener { onLocaleOverrideClicked(context, this, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    private fun onLocaleOverrideClicked(context: Context, preference: Preference, it: Preference): Boolean {
        // Captured before the picker opens so the callback can tell whether the selection actually
        // changed.
        val localeOverride = LocaleOverride.getLocaleOverrideOrDefault()
        LocaleOverride.showLocalePicker(context) {
            preference.setSummary(getLocaleSummary())
            // Choosing the locale that was already active refreshes the summary but skips the
            // restart prompt.
            if (LocaleOverride.getLocaleOverrideOrDefault() != localeOverride) {
                AppRestarter.showRestartDialog(context, "Locale changed")
            }
        }
        return true
    }

    /**
     * Four entries, each posting a locally built fake notification when clicked; nothing is sent
     * to a server.
     */
    private fun addPushNotificationPrefs(context: Context, screen: PreferenceScreen) {
        with(PreferenceCategory(context)) {
            setTitle("Push Notifications")
            setIconSpaceReserved(false)
            screen.addPreference(this)
            with(Preference(context)) {
                setTitle("Mock push notification (addedpost)")
                setOnPreferenceClickListener { sendAddedPostNotification(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
            with(Preference(context)) {
                setTitle("Mock push notification (commentedyourpost)")
                setOnPreferenceClickListener { sendCommentedYourPostNotification(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
            with(Preference(context)) {
                setTitle("Mock push notification (commentedpostyoucommented)")
                setOnPreferenceClickListener { sendCommentedPostYouCommentedNotification(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
            with(Preference(context)) {
                setTitle("Mock push notification story")
                setOnPreferenceClickListener { sendStoryNotification(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    /**
     * Builds a notification as if another user had flipped a story into a magazine. The group
     * carries the type, actor and magazine that the display code reads.
     */
    private fun sendAddedPostNotification(context: Context, it: Preference): Boolean {
        val message: NotificationMessage?
        val group: Group
        message = NotificationMessage().apply {
            // Addressed to the signed-in user's uid, so it is shown as that user's notification.
            uid = FlipboardManager.instance.currentUser.uid
            alert = "Somebody flipped a story into Some Magazine: Story Title"
        }
        group = Group().apply {
            type = "addedPost"
            actor = Group.Actor().apply {
                uid = 0
                name = "Somebody"
                image = "https://cdn.example/images/logo-250.png"
            }
            magazine = Group.Magazine().apply {
                magazineId = "fakeMagazineId:m:0"
                magazineText = "Some Magazine"
            }
        }

        message.group = group
        message.usage_event_type = "fl.soc.addedpost"
        NotificationDisplay.show(context, message)
        return true
    }

    /**
     * Same shape as the added-post mock, differing only in the alert text, group type and usage
     * event type.
     */
    private fun sendCommentedYourPostNotification(context: Context, it: Preference): Boolean {
        val message: NotificationMessage?
        val group: Group
        message = NotificationMessage().apply {
            uid = FlipboardManager.instance.currentUser.uid
            alert = "Somebody commented on your flip in Some Magazine"
        }
        group = Group().apply {
            type = "commentedYourPost"
            actor = Group.Actor().apply {
                uid = 0
                name = "Somebody"
                image = "https://cdn.example/images/logo-250.png"
            }
            magazine = Group.Magazine().apply {
                magazineId = "fakeMagazineId:m:0"
                magazineText = "Some Magazine"
            }
        }
        message.group = group
        message.usage_event_type = "fl.soc.commentedyourpost"
        NotificationDisplay.show(context, message)
        return true
    }

    /**
     * Same shape again, for another comment on a post the user also commented on.
     */
    private fun sendCommentedPostYouCommentedNotification(context: Context, it: Preference): Boolean {
        val message: NotificationMessage?
        val group: Group
        message = NotificationMessage().apply {
            uid = FlipboardManager.instance.currentUser.uid
            alert = "Somebody also commented on your flip in Some Magazine"
        }
        group = Group().apply {
            type = "commentedPostYouCommented"
            actor = Group.Actor().apply {
                uid = 0
                name = "Somebody"
                image = "https://cdn.example/images/logo-250.png"
            }
            magazine = Group.Magazine().apply {
                magazineId = "fakeMagazineId:m:0"
                magazineText = "Some Magazine"
            }
        }
        message.group = group
        message.usage_event_type = "fl.soc.commentedpostyoucommented"
        NotificationDisplay.show(context, message)
        return true
    }

    /**
     * Unlike the social mocks, this one has no group; it carries a title, a small image and an
     * action URL that opens a section when the notification is tapped.
     */
    private fun sendStoryNotification(context: Context, it: Preference): Boolean {
        val message: NotificationMessage?
        message = NotificationMessage().apply {
            uid = FlipboardManager.instance.currentUser.uid
            title = "Ukraine Crisis"
            alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."

            smallImage = "https://images.example/story/_small.jpeg"

            actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
        }

        message.usage_event_type = "fl.soc.addedpost"
        NotificationDisplay.show(context, message)
        return true
    }

    /**
     * Two three-way override lists, a staging checkbox and a clear action. Their keys are the ones
     * the companion getters read.
     */
    private fun addConsentPrefs(context: Context, screen: PreferenceScreen) {
        with(PreferenceCategory(context)) {
            setTitle("Consent")
            setIconSpaceReserved(false)
            screen.addPreference(this)

            with(ListPreference(context)) {
                setKey("pref_key_override_enable_ccpa_consent")
                setTitle("Override enable CCPA consent")
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                setDialogTitle("Override enable CCPA consent")
                // Labels and values are built from the same enum, so position i pairs displayName
                // i with ordinal i; for example "Force enable" is stored as "1".
                setEntries(OverrideMode.values().map { it.displayName }.toTypedArray())
                setEntryValues(OverrideMode.values().map { it.ordinal.toString() }.toTypedArray())
                // Defaults to "0", the same value the getters assume when nothing is stored.
                setDefaultValue("${OverrideMode.NO_OVERRIDE.ordinal}")
                setIconSpaceReserved(false)
                addPreference(this)
            }

            with(ListPreference(context)) {
                setKey("pref_key_override_enable_gdpr_consent")
                setTitle("Override enable GDPR consent")
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                setDialogTitle("Override enable GDPR consent")
                setEntries(OverrideMode.values().map { it.displayName }.toTypedArray())
                setEntryValues(OverrideMode.values().map { it.ordinal.toString() }.toTypedArray())
                setDefaultValue("${OverrideMode.NO_OVERRIDE.ordinal}")
                setIconSpaceReserved(false)
                addPreference(this)
            }

            // Read by isConsentStagingEnabled.
            with(CheckBoxPreference(context)) {
                setKey("pref_key_use_consent_staging_environment")
                setTitle("Use Staging Environment")
                setDefaultValue(false)
                setIconSpaceReserved(false)
                addPreference(this)
            }

            with(Preference(context)) {
                setTitle("Clear all consent data")
                setOnPreferenceClickListener { onClearConsentClicked(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    /**
     * Clears the stored consent data and then asks for a restart.
     */
    private fun onClearConsentClicked(context: Context, it: Preference): Boolean {
        ConsentManager.clearAllConsentData(context)
        AppRestarter.showRestartDialog(context, "Consent data cleared")
        return true
    }

    /**
     * Mixed tools: app mode override, test crash, local topics switch, dialog viewer and the issue
     * attachment viewer.
     */
    private fun addGeneralPrefs(context: Context, screen: PreferenceScreen) {
        with(PreferenceCategory(context)) {
            setTitle("General")
            setIconSpaceReserved(false)
            screen.addPreference(this)

            with(ListPreference(context)) {
                setKey("pref_app_mode_override")
                setTitle("Application Mode Override")
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                setDialogTitle("Application Mode Override")
                // Labels double as stored values, so the preference holds the label itself, such
                // as "Tablet", rather than an index.
                val appModeOptions = arrayOf<CharSequence>("(Auto-detect)", "Phone", "Tablet")
                setEntries(appModeOptions)
                setEntryValues(appModeOptions)
                setDefaultValue("(Auto-detect)")

                // Passes this, the list entry, instead of the listener's own preference argument;
                // both refer to the same entry.
                setOnPreferenceChangeListener { _, newValue -> onAppModeChanged(context, this, newValue) }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            with(Preference(context)) {
                setTitle("Test crash")
                setSummary("Throws an exception, crashing the app")
                // Clicking ends the process through throwTestCrash, so this listener never returns
                // true.
                setOnPreferenceClickListener { throwTestCrash(this) }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            // No default value is set, so the switch stays off until it is first toggled.
            with(SwitchPreferenceCompat(context)) {
                setKey("pref_key_should_show_location_dialog")
                setTitle("Show local topics dialog")
                setSummary("on cold app launch")
                setOnPreferenceChangeListener { preference, newValue -> onShowLocalTopicsChanged(context, preference, newValue) }
                setIconSpaceReserved(false)
                addPreference(this)
            }

            with(Preference(context)) {
                setTitle("Dialog Viewer")
                // Has no click listener; the preference library opens DialogTestFragment by its
                // class name when the entry is tapped.
                setFragment(DialogTestFragment::class.java.name)
                setIconSpaceReserved(false)
                addPreference(this)
            }

            with(Preference(context)) {
                setTitle("Jira Selected Section attachment viewer")
                setOnPreferenceClickListener { onJiraAttachmentClicked(context, it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    /**
     * Holds the forced template entry, whose summary shows the current template.
     */
    private fun addFeedsPrefs(context: Context, screen: PreferenceScreen) {
        with(PreferenceCategory(context)) {
            setTitle("Feeds")
            setIconSpaceReserved(false)
            screen.addPreference(this)

            with(Preference(context)) {
                setTitle("Force section template (temporarily)")
                // Reads the forced template once when the screen is built; later changes reach the
                // summary only through the picker callback.
                val name = SectionTemplateManager.getForcedTemplate()?.name ?: "(Not forced)"
                setSummary(name)
                // Builds the handler and calls it right away with the clicked entry; the result
                // becomes the listener's return value.
                setOnPreferenceClickListener { buildForceTemplate(context, this).invoke(it) }
                setIconSpaceReserved(false)
                addPreference(this)
            }
        }
    }

    /**
     * Builds the whole screen in code. The categories appear in the order these helpers are
     * called.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        // Set before any keyed entry is created, so the screen's values are read from and written
        // to this preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(context)
        addServerPrefs(context, screen)
        addLocalizationPrefs(context, screen)
        addGeneralPrefs(context, screen)
        addFeedsPrefs(context, screen)
        addPushNotificationPrefs(context, screen)
        addConsentPrefs(context, screen)
        // Assigned last, after every category and entry has been attached.
        preferenceScreen = screen
    }

    /**
     * Cancels the job before the fragment is torn down, so a running lookup does not later call
     * requireContext or show a toast on a destroyed fragment.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
