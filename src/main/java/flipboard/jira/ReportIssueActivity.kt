/*
 * Runs a form that files an issue with an issue tracker and attaches diagnostics to it. Callers
 * launch it through start(), which passes the section id, the page items as JSON, an optional
 * source URL and a screenshot URI as intent extras. onCreate wires the inputs so that their
 * listeners fill the reporter, project and issueType fields. On send, validateForm must pass
 * before buildIssue reads those fields, and submitIssue then creates the issue and uploads the
 * attachments to it in a second request. The chosen reporter is kept in settings preferences, so
 * the next report starts with that reporter already filled in.
 */
package flipboard.jira

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import ads.DialogFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import app.experiments.ExperimentsManager
import app.util2.getDrawableCompat
import androidx.core.os.ConfigurationCompat
import app.util2.observeOnComputation
import app.util2.subscribeOnIo
import app.util2.toJsonRequestBody
import flipboard.core.R
import flipboard.gui.findActivityView
import flipboard.gui.getContextString
import flipboard.io.Favorites
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.settingsPreferences
import flipboard.service.userPreferences
import flipboard.util.ImageManager
import okhttp3.RequestBody.Companion.toRequestBody
import io.reactivex.rxjava3.core.Observable
import app.json.fromJson
import app.json.toGsonJson
import app.rx.LoggingCompletableObserver
import app.rx.LoggingDisposableObserver
import app.rx.bindUntilDestroy
import app.rx.bindView
import widget.textchanges.textChanges
import messages.AppLogger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions", "LargeClass")
class ReportIssueActivity : JiraActivity() {
    private val reporterTextInputLayout: TextInputLayout by findActivityView(R.id.report_issue_reporter_input_layout)
    private val reporterAutoCompleteTextView: AutoCompleteTextView by findActivityView(R.id.report_issue_reporter_input)
    private val reporterChipGroup: ViewGroup by findActivityView(R.id.report_issue_reporter_chip_group)
    private val areaTextInputLayout: TextInputLayout by findActivityView(R.id.report_issue_area_input_layout)
    private val areaAutoCompleteTextView: AutoCompleteTextView by findActivityView(R.id.report_issue_area_input)
    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by findActivityView(R.id.report_issue_type_input)
    private val summaryTextInputLayout: TextInputLayout by findActivityView(R.id.report_issue_summary_input_layout)
    private val summaryTextView: TextView by findActivityView(R.id.report_issue_summary_input)
    private val descriptionTextInputLayout: TextInputLayout by findActivityView(R.id.report_issue_description_input_layout)
    private val descriptionTextView: TextView by findActivityView(R.id.report_issue_description_input)
    private val screenshotImageView: ImageView by findActivityView(R.id.report_issue_screenshot)
    private val backButton: View by findActivityView(R.id.report_issue_back_button)
    private val sendButton: View by findActivityView(R.id.report_issue_send_button)
    private val requiredErrorMessage: String by getContextString(R.string.fl_account_reason_required)
    /**
     * Set in onCreate only when the launching intent carried a screenshot; submitIssue converts it
     * to a file for the screenshot attachment.
     */
    private var screenshotUri: Uri? = null
    /**
     * Source of the request log entries that submitIssue trims and attaches; it is a public var,
     * so it can be replaced from outside.
     */
    var requestLogger: RequestLogger = FlipboardManager.instance.networkManager.requestLogger
    /**
     * Resolved from the section id extra; stays null when no section was passed or the id is
     * unknown, and then the section-based description lines and the currentSection attachment are
     * omitted.
     */
    private var section: Section? = null
    private var reporter: User? = null
    /**
     * Stays null until the user picks an area, and validateForm rejects the form while it is null.
     */
    private var project: IssueType? = null
    /**
     * Starts as BUG; setupIssueTypeDropdown resets it to BUG whenever the selected project does
     * not allow the current kind.
     */
    private var issueType: IssueKind = IssueKind.BUG

    /**
     * Left empty because this screen shows no feed items.
     */
    override fun onItemsLoaded(section: Section?, items: List<FeedItem>?) {}

    override fun getLogPageName(): String {
        return "report_issue"
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Back never closes the screen directly, because super is not called: the user must choose
        // Discard, which finishes, or Stay, which only dismisses. setCancelable(false) stops the
        // dialog from being dismissed any other way.
        DialogFactory.withTitle(AlertDialogBuilder(this), R.string.report_issue_onback_title)
            .setMessage(R.string.report_issue_onback_message)
            .setPositiveButton(R.string.report_issue_discard) { _, _ -> finish() }
            .setNegativeButton(R.string.report_issue_stay, null)
            .setCancelable(false)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dimStatusBar = false
        section = FlipboardManager.instance.currentUser.getSectionById(intent.getStringExtra(EXTRA_CURRENT_SECTION_ID))
        setContentView(R.layout.report_issue_activity)

        // The on-screen back button goes through the same discard confirmation as the system back
        // action.
        backButton.setOnClickListener { onBackPressed() }

        // Each change to the typed reporter text is debounced by 500 ms, so a search runs only
        // after typing pauses. Blank text yields an empty list without a network call. A failed
        // search also becomes an empty list, so one error does not end the stream and later typing
        // still searches.
        observeOnComputation(
            reporterAutoCompleteTextView.textChanges()
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap { newText ->
                    if (newText.isBlank()) {
                        Observable.just(emptyList<User>())
                    } else {
                        FlipboardManager.instance
                            .jiraClient
                            .api
                            .searchUsers(newText.toString())
                            .onErrorReturn { emptyList() }
                    }
                }
        )
            .doOnNext { users ->
                if (users.isEmpty()) {
                    // With no matches, the old suggestions are removed so stale names cannot be
                    // picked.
                    reporterAutoCompleteTextView.setAdapter(null)
                    // Hide the end icon
                    reporterTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE)
                } else {
                    // Adapter rows are built from users in order, so an adapter position maps
                    // directly to the same index in users.
                    reporterAutoCompleteTextView.setAdapter(
                        ArrayAdapter(
                            this,
                            R.layout.report_issue_dropdown_item,
                            users.map(User::getDisplayName)
                        )
                    )
                    // This listener captures this exact users list, so the index always refers to
                    // the results now shown, not to an earlier search.
                    reporterAutoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
                        setReporter(users[position])
                    }
                    reporterAutoCompleteTextView.showDropDown()
                    // Show the end icon
                    reporterTextInputLayout.setEndIconMode(TextInputLayout.END_ICON_DROPDOWN_MENU)
                }
            }
            .bindUntilDestroy(this)
            .subscribe(LoggingDisposableObserver())

        // Restore saved reporter if it exists
        val existingReporter = fromJson(settingsPreferences.getString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, null), User::class.java)
        // restored = true keeps setReporter from writing the same value back to preferences.
        if (existingReporter != null) {
            setReporter(existingReporter, true)
        }

        // Project selector
        areaAutoCompleteTextView.apply {
            // Adapter rows follow IssueType.values() order, which the click listener below relies
            // on when it maps a position back to a project.
            setAdapter(
                ArrayAdapter(
                    this@ReportIssueActivity,
                    R.layout.report_issue_dropdown_item,
                    IssueType.values().map(IssueType::displayName)
                )
            )
            // Picking an area clears its required error and rebuilds the kind dropdown, because
            // the allowed kinds depend on the project.
            setOnItemClickListener { _, _, position, _ ->
                areaTextInputLayout.setError(null)
                project = IssueType.values()[position]
                setupIssueTypeDropdown()
            }
            // With no input type the field acts as a pure picker and the user cannot type free
            // text into it.
            inputType = InputType.TYPE_NULL // Prevent keyboard showing
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    AppLogger.hideKeyboard(this)
                }
            }
        }

        // The kind field is also a picker only; its options are set in setupIssueTypeDropdown.
        issueTypeAutoCompleteTextView.apply {
            inputType = InputType.TYPE_NULL
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    AppLogger.hideKeyboard(this)
                }
            }
        }

        // Called before any project is chosen, so the first list offered is Bug and Task, with Bug
        // shown.
        setupIssueTypeDropdown()

        // The required error is cleared as soon as the user edits the field, so it stays visible
        // only until the user starts fixing it.
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                summaryTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                descriptionTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Show the attached screenshot
        val screenshotUri: Uri? = intent.getParcelableExtra(EXTRA_SCREENSHOT_URI)
        // The local value shadows the field, so the field is set explicitly; without an extra the
        // preview stays empty and no screenshot is uploaded.
        if (screenshotUri != null) {
            this.screenshotUri = screenshotUri
            screenshotImageView.setImageURI(screenshotUri)
        }

        sendButton.setOnClickListener {
            // Nothing is built or sent while any required input is missing, and buildIssue's null
            // checks depend on this guard.
            if (validateForm()) {
                val issue = buildIssue()
                submitIssue(issue)
            }
        }
    }

    private fun setupIssueTypeDropdown() {
        // Only when the selected project's id equals this exact value is Feature offered; every
        // other project, and no project, gets Bug and Task.
        val allowedTypes = if (project?.projectId == "13570") {
            mutableListOf(IssueKind.BUG, IssueKind.FEATURE, IssueKind.TASK)
        } else {
            mutableListOf(IssueKind.BUG, IssueKind.TASK)
        }
        // This keeps the stored kind consistent with the list. For example, with Feature chosen
        // under the matching project, switching to another project resets issueType to BUG, and
        // the field then shows Bug.
        if (issueType !in allowedTypes) {
            issueType = IssueKind.BUG
        }

        val autoCompleteTextView = issueTypeAutoCompleteTextView
        autoCompleteTextView.setText(issueType.displayName)
        autoCompleteTextView.setAdapter(
            ArrayAdapter(
                this,
                R.layout.report_issue_dropdown_item,
                allowedTypes.map(IssueKind::displayName)
            )
        )
        // The position indexes allowedTypes, the same list the adapter was built from, so the
        // order of the two must stay the same.
        autoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
            issueType = allowedTypes[position]
        }
    }

    private fun validateForm(): Boolean {
        // Every check runs, rather than stopping at the first failure, so all missing fields show
        // their error together.
        var valid = true

        if (reporter == null) {
            reporterTextInputLayout.error = requiredErrorMessage
            valid = false
        }

        if (project == null) {
            areaTextInputLayout.error = requiredErrorMessage
            valid = false
        }

        if (summaryTextView.text.isBlank()) {
            summaryTextInputLayout.error = requiredErrorMessage
            valid = false
        }

        if (descriptionTextView.text.isBlank()) {
            descriptionTextInputLayout.error = requiredErrorMessage
            valid = false
        }

        return valid
    }

    /**
     * Must only run after validateForm returned true; otherwise the checkNotNull calls throw for a
     * missing reporter or project.
     */
    private fun buildIssue(): Issue {
        val reporter = checkNotNull(reporter)
        val project = checkNotNull(project)
        val type = issueType
        val summary = summaryTextView.text.toString()
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        // listOfNotNull drops the optional source URL, partner and feed lines when they are null.
        // Because the user text already ends with two newlines and the parts are joined with one
        // more, a description "Crash" becomes "Crash" followed by three newlines and then the
        // "[UID]" line.
        val description = listOfNotNull(
            "${descriptionTextView.text}\n\n",
            "[UID]: ${FlipboardManager.instance.currentUser.uid}",
            "[Device Type]: Android," + (if (FlipboardManager.instance.isTablet) "tablet" else "phone") + "," + FlipboardManager.instance.deviceModel,
            "[OS Version]: ${FlipboardManager.instance.osVersion}",
            "[App Version]: ${FlipboardManager.instance.userAgent}",
            "[Device Details]: ${FlipboardManager.instance.storageInfo}," + FlipboardManager.instance.screenInfo,
            "[Locale]: ${ConfigurationCompat.getLocales(resources.configuration)[0]}",
            sourceUrl?.let { "[Source URL]: $it" },
            section?.partnerId?.let { "[Partner ID]: $it" },
            section?.sectionId?.let { "[Feed ID]: $it" }
        ).joinToString("\n")
        val projectField = Field(id = project.projectId)
        // Components are sent only when the project has a component id; otherwise the field is
        // null.
        val componentsField = project.componentId?.let { listOf(Field(id = it)) }
        // Only the CLIENT project gets an associated product, chosen by which app variant is
        // running; every other project sends null.
        val associatedProductsField = when (project) {
            IssueType.CLIENT -> listOf(
                if (FlipboardManager.instance.isBoxerApp) {
                    "briefing"
                } else {
                    "core"
                }
            )

            else -> null
        }
        val issueTypeField = Field(id = type.id)
        // The reporter is identified by account id, not by display name.
        val reporterField = Field(id = reporter.getAccountId())
        return Issue(
            fields = IssueFields(
                project = projectField,
                components = componentsField,
                associatedProducts = associatedProductsField,
                issueType = issueTypeField,
                reporter = reporterField,
                summary = summary,
                description = description
            )
        )
    }

    /**
     * issueKey is filled in when the create response arrives and is read later by the success
     * dialog. The whole chain runs once, from a single subscribe at its end.
     */
    private fun submitIssue(issue: Issue) {
        var issueKey: String? = null
        subscribeOnIo(
            FlipboardManager.instance
                .jiraClient
                .api
                .createIssue(issue)
        )
            .flatMapCompletable { issueResponse ->
                issueKey = issueResponse.key

                // At most the last 200 log entries are attached; a shorter log is attached whole.
                // The ad-request attachment below is filtered from this same trimmed list.
                val requestLogEntries = requestLogger.getEntries().takeLast(200)
                // Attachments are uploaded only after the issue exists, because they are addressed
                // by the new issue's key. A failure here still fails the whole chain, even though
                // the issue itself was already created.
                FlipboardManager.instance
                    .jiraClient
                    .api
                    .addIssueAttachments(
                        issueKey = issueResponse.key,
                        crashLog = FlipboardManager.instance.crashInfo.toGsonJson()?.toJsonRequestBody(),
                        currentSection = section?.run {
                            // Snapshot of the current section's loading state, metadata and items;
                            // with no section this attachment is null.
                            mapOf(
                                "inUserToc" to inToc,
                                "loading" to isLoading,
                                "EOF" to isEOF,
                                "actionRefresh" to needsRefresh,
                                "toc_data" to tocSection,
                                "meta" to meta,
                                "sidebar" to sidebarGroups,
                                "items" to items
                            ).toGsonJson()?.toJsonRequestBody()
                        },
                        pageItems = intent.getStringExtra(EXTRA_ITEMS_ON_PAGE)?.toJsonRequestBody(),
                        userState = FlipboardManager.instance.currentUser.getUserState()?.toGsonJson()?.toJsonRequestBody(),
                        settings = settingsPreferences.all.toGsonJson()?.toJsonRequestBody(),
                        userPrefs = userPreferences.all.toGsonJson()?.toJsonRequestBody(),
                        favorites = Favorites.cachedValues.toGsonJson()?.toJsonRequestBody(),
                        requestLog = requestLogEntries.toGsonJson()?.toJsonRequestBody(),
                        adSpy = requestLogEntries
                            .filter { RequestLogEntry.isAdApiRequest(it.url) }.toGsonJson()?.toJsonRequestBody(),
                        screenshot = screenshotUri?.toFile()?.let { file ->
                            file.asRequestBody("image/*".toMediaType())
                        },
                        experiments = ExperimentsManager.getAllExperimentGroups().toRequestBody(
                            "text/plain".toMediaType()
                        ),
                        networkStatus = FlipboardManager.instance.networkManager.run {
                            // Snapshot of the network manager's connection flags, taken at upload
                            // time.
                            mapOf(
                                "connected" to isConnected(),
                                "wifi" to isWifi(),
                                "paused" to isPaused,
                                "network_type" to getNetworkType(),
                                "is_metered" to isMetered(),
                                "reduce_data_use_setting" to getMobileDataSetting(),
                                "available" to isNetworkAvailable
                            )
                        }.toGsonJson()?.toJsonRequestBody(),
                        configSettings = ConfigSettingsLoader.getConfig().toGsonJson()?.toJsonRequestBody(),
                        breadcrumbLog = FlipboardManager.instance.crashInfo.breadcrumbs.joinToString("\n").toRequestBody()
                    )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The blocking progress dialog appears when the chain starts; doFinally below
                // removes it on success and on error.
                progressController()
                    .setMessage(R.string.uploading_issue_report)
                    .setIndeterminate(true)
                    .setCancelable(false)
                    .show()
            }
            .doOnComplete {
                // The link is built from the key returned by the create call.
                val url = "https://tracker.example/browse/$issueKey"
                // Dismissing this dialog finishes the activity, so after a successful upload the
                // user always leaves the form.
                DialogFactory.withTitle(
                    AlertDialogBuilder(this),
                    "Success! Issue filed as $issueKey"
                )
                    .setItems(arrayOf("Copy link", "View Jira"), null)
                    .setPositiveButton(R.string.done_button, null)
                    .setOnDismissListener { finish() }
                    .setCancelable(false)
                    .show()
                    .listView
                    .setOnItemClickListener { _, _, position, _ ->
                        when (position) {
                            // The first row copies the link and the second opens it in a viewer
                            // activity; these positions must match the order of the items array
                            // above.
                            0 -> {
                                AppLogger.copyToClipboard(this, url, "Jira link copied to clipboard!")
                            }

                            1 -> {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            }
                        }
                    }
            }
            .doOnError {
                // On failure the dialog only offers to go back to editing, so the form and its
                // inputs stay in place for another attempt.
                DialogFactory.withTitle(AlertDialogBuilder(this), R.string.uploading_issue_report_failed_title)
                    .setPositiveButton(R.string.report_issue_edit, null)
                    .setCancelable(false)
                    .show()
            }
            .doFinally {
                // Runs after either the complete or the error handler, so the progress dialog
                // never stays up after the upload ends.
                dismissProgress()
            }
            .subscribe(LoggingCompletableObserver())
    }

    /**
     * Shows the chosen user as the one reporter chip and records the user in the reporter field.
     * Pass restored = true when the user came from preferences, so the value is not saved again.
     */
    private fun setReporter(user: User, restored: Boolean = false) {
        reporter = user
        if (!restored) {
            // Saved so the next report can prefill this reporter.
            settingsPreferences.edit().putString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, user.toString()).apply()
        }

        reporterTextInputLayout.setError(null)
        AppLogger.hideKeyboard(reporterTextInputLayout)

        reporterAutoCompleteTextView.apply {
            // The field stops taking focus while a chip is shown. The single space is blank, so
            // after the debounce the search stream emits an empty list, which clears the
            // suggestions and hides the dropdown icon.
            setFocusable(false)
            setText(" ")
        }

        Chip(this)
            .apply {
                // Fetch and set avatar image
                val avatarUrl = user.getAvatarUrls()["48x48"]
                // A missing or blank 48x48 avatar entry falls back to a default account icon.
                if (avatarUrl.isNullOrBlank()) {
                    chipIcon = getDrawableCompat(R.drawable.ic_account_circle)
                } else {
                    ImageManager.createRequestBuilder(this@ReportIssueActivity)
                        .withUrl(avatarUrl)
                        .centerCrop()
                        .getBitmap(48, 48)
                        .let {
                            // The avatar load is bound to the chip view, so a chip that is removed
                            // stops receiving the bitmap.
                            observeOnComputation(it)
                                .doOnNext { avatarBitmap ->
                                    chipIcon = BitmapDrawable(resources, avatarBitmap)
                                }
                                .bindView(this@apply)
                                .subscribe(LoggingDisposableObserver())
                        }
                }
                text = user.getDisplayName()
                isCloseIconVisible = true
                // Removing the chip undoes setReporter: it clears the reporter field and the saved
                // preference, and lets the field take focus and input again, so validateForm
                // reports the reporter as missing until another user is picked.
                setOnCloseIconClickListener {
                    this@ReportIssueActivity.reporter = null
                    settingsPreferences.edit().remove(PREF_KEY_PREVIOUS_SELECTED_REPORTER).apply()
                    reporterChipGroup.removeView(this)
                    reporterAutoCompleteTextView.apply {
                        setFocusableInTouchMode(true)
                        setText(null)
                    }
                }
            }
            .let {
                // Existing chips are removed first, so at most one reporter chip is ever shown.
                reporterChipGroup.removeAllViews()
                reporterChipGroup.addView(it)
            }
    }

    companion object {
        /**
         * Extra that carries the page items as JSON; start drops it when the launch intent is too
         * large.
         */
        private const val EXTRA_ITEMS_ON_PAGE = "extra_items_on_page"

        private const val EXTRA_CURRENT_SECTION_ID = "extra_current_section_id"

        private const val EXTRA_SCREENSHOT_URI = "extra_screenshot_uri"

        private const val EXTRA_SOURCE_URL = "extra_source_url"

        /**
         * Settings key under which the last chosen reporter is stored.
         */
        private const val PREF_KEY_PREVIOUS_SELECTED_REPORTER = "pref_key_previous_selected_reporter"

        @JvmStatic
        fun start(context: Context, section: Section?, items: List<FeedItem>?, screenshotUri: Uri?) {
            // Builds the launch intent. Every extra may be null, and onCreate handles each missing
            // one.
            Intent(context, ReportIssueActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_SECTION_ID, section?.sectionId)
                putExtra(
                    EXTRA_ITEMS_ON_PAGE,
                    items?.toGsonJson()
                )
                // A source URL is sent only when exactly one item was given, so a list of two
                // items, or none, yields a null extra.
                putExtra(
                    EXTRA_SOURCE_URL,
                    items?.takeIf { it.size == 1 }?.get(0)?.sourceURL
                )
                putExtra(EXTRA_SCREENSHOT_URI, screenshotUri)
                try {
                    context.startActivity(this)
                } catch (e: TransactionTooLargeException) {
                    // Retry without the page items, which can exceed the binder limit
                    removeExtra(EXTRA_ITEMS_ON_PAGE)
                    // The retry keeps the section id, source URL and screenshot, so the report can
                    // still be filed without the page items attachment.
                    context.startActivity(this)
                }
            }
        }
    }
}
