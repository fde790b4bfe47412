/*
 * Builds a new user's first set of sections and opens the home screen once they load.
 * startFirstLaunch checks the network, shows progress and runs populateSections on an IO thread.
 * populateSections merges the first-run sections with config defaults, adds them to the current
 * user and hands off to refreshSections. That method flags every user section as first-run and
 * refreshes the home section plus the first two, with one SectionObserver watching them all. The
 * first refresh to finish either finishes into the home activity or shows a retry alert, and
 * firstRunDone and launchPending gate the one-time cleanup.
 */
package ads

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import android.content.DialogInterface
import android.content.Intent
import config.ConfigStore
import dialogs.EmbeddedItem
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedRefresher
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesStore
import flipboard.service.Section
import util.Observer

object FirstLaunchManager {

    private var firstRunDone: Boolean = false
    var launchPending: Boolean = false

    private fun populateSections(activity: FlipboardActivity, config: ConfigFirstLaunch?, sections: Set<FirstRunSection>) {
        // Resets firstRunDone so the cleanup in SectionObserver can run once for this launch.
        firstRunDone = false
        val sectionSet = ArrayList(sections)

        // Phones use TopicPickerDefaultSections when the config has them. Tablets, and configs
        // without them, use DefaultSections, and a null config gives no defaults.
        val defaultTopicPicker =
            if (!FlipboardManager.instance.isTablet && config != null && config.TopicPickerDefaultSections != null) config.TopicPickerDefaultSections
            else config?.DefaultSections ?: emptyList()

        // Matching default sections are inserted from index 2 on, the others are appended
        var position = 2
        // Example: sections [A, B, C] with defaults D1 (has a config service), D2 (has none) and
        // D3 (has one) give [A, B, D1, D3, C, D2]. With only one section, index 2 is past the end,
        // so D1 goes at index 1.
        for (firstRunSection in defaultTopicPicker) {
            if (FlipboardManager.instance.hasConfigService(firstRunSection.remoteid)) {
                sectionSet.add(if (position <= sectionSet.size) position else sectionSet.size, firstRunSection)
                position++
            } else {
                sectionSet.add(firstRunSection)
            }
        }

        // Only sections whose remoteid has no config service are added to the user.
        val actualSectionSet = sectionSet.filter { !FlipboardManager.instance.hasConfigService(it.remoteid) }

        // The third argument to addSection is true only for the last section in the list.
        actualSectionSet.map { Section(it, it.title) }.forEachIndexed { i, section ->
            val timeline = i == actualSectionSet.size - 1
            FlipboardManager.instance.currentUser
                .addSection(section, true, timeline, "firstlaunch", null, null)
        }

        val sectionList = FlipboardManager.instance.currentUser.sections
        refreshSections(activity, sectionList)
    }

    private fun refreshSections(activity: FlipboardActivity, sections: List<Section>) {
        for (section in sections) {
            section.isFirstRun = true
        }

        FlipboardManager.instance.currentUser.resetCaches()

        // Home section plus the first two sections
        val popOverNonHome = ArrayList<Section>(3)
        popOverNonHome.add(FlipboardManager.instance.currentUser.homeSection)
        // take(2) returns fewer when the user has fewer than two sections, so the list holds one
        // to three entries.
        popOverNonHome.addAll(sections.take(2.coerceAtLeast(0)))
        // One observer serves every refreshed section, so its flags are shared across all of them.
        val observer = SectionObserver(activity)

        // Refresh the sections
        val firstRunSections = sections.map { section -> section.sectionId }
        FeedRefresher.refreshSections(
            popOverNonHome,
            fromUser = true,
            requestHighResPromotions = false,
            backgroundPrefetchLimit = -1,
            sectionIdsToPrioritize = firstRunSections,
            sectionsMetrics = emptyMap(),
            observer,
        )
    }

    @JvmStatic
    fun startFirstLaunch(activity: FlipboardActivity) {
        // When offline, an error fragment is shown and no sections are built.
        if (!FlipboardManager.instance.networkManager.isOnline) {
            val fragment = EmbeddedItem()
            fragment.setTitle(R.string.first_launch_failed_title)
            fragment.setMessage(activity.getString(R.string.fl_account_login_failed_offline_message))
            fragment.setButtonText(R.string.ok_button)
            fragment.show(activity.supportFragmentManager, "error")
        } else {
            activity.createProgressBuilder().setMessage(R.string.building_your_flipboard).show()
            PreferencesStore.getSettingsPreferences().edit().putBoolean("fresh_user", true).apply()

            // The config and the first-run sections are read on the IO thread, after the progress
            // dialog is already showing.
            FlipboardManager.instance.runOnIo {
                populateSections(activity, ConfigStore.getFirstLaunchConfig(), FlipboardManager.instance.firstRunSections)
            }
        }
    }

    private class SectionObserver(private val activity: FlipboardActivity) : Observer<Section, Section.Message, Any> {

        private var sectionReady = false

        private var error: Exception? = null
        private var handled: Boolean = false

        override fun onUpdate(section: Section, message: Section.Message, arg: Any?) {
            when (message) {
                Section.Message.IN_PROGRESS -> {
                    // Actual refresh is done
                    if (!(arg as Boolean)) {
                        section.removeObserver(this)
                        if (!sectionReady) {
                            sectionReady = section.isLoaded
                            // handled lets the first section to finish decide the outcome; later
                            // completions only detach the observer.
                            if (!handled) {
                                handled = true
                                if (sectionReady) {
                                    FlipboardManager.instance.runOnMainFunction {
                                        FlipboardManager.instance.markFirstLaunchDone()

                                        val homeIntent = TabletTocActivity.createIntent(activity, "firstlaunch", TabletTocActivity.Page.OPEN_TILES_PAGE)
                                        // NEW_TASK with CLEAR_TASK makes home the only activity in
                                        // a fresh task.
                                        homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        activity.finish()
                                        activity.startActivity(homeIntent)
                                        // The cleanup runs at most once per populateSections call
                                        // and is skipped while launchPending is true.
                                        // launchPending is cleared afterwards either way.
                                        if (!launchPending && !firstRunDone) {
                                            firstRunDone = true
                                            SignInManager.trackActivation("firstlaunch")
                                            FlipboardManager.instance.setLoading(false)
                                            FlipboardManager.instance.firstRunSections.clear()
                                            PreferencesStore.getSettingsPreferences().edit().remove("key_playstore_flipit_redirect").apply()
                                        }
                                        launchPending = false
                                    }
                                } else {
                                    // A load failure shows an alert with OK and a Help button that
                                    // opens the FAQs.
                                    FlipboardManager.instance.runOnMainFunction {
                                        val alert = AlertDialogBuilder(activity)
                                        DialogFactory.setTitleRes(alert, R.string.first_launch_failed_title)
                                        alert.setMessage(R.string.please_try_again_later)
                                        alert.setPositiveButton(R.string.ok_button, null)
                                        alert.setNeutralButton(R.string.help_button) { dialog: DialogInterface?, which: Int -> SupportHelper.showFaqs(activity) }
                                        activity.showAlertSafely(alert)
                                    }
                                }
                            }
                        }
                    }
                }

                Section.Message.EXCEPTION -> {
                    // Only the first exception is kept.
                    if (error == null) {
                        error = arg as Exception
                    }
                }

                else -> {}
            }
        }
    }
}
