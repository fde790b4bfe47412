/*
 * Activity-scoped view model that holds a section screen's nav source and the per-section maps
 * that SectionStateHolder requires, and shows the deep-link follow dialog. showBranchDialog looks
 * up the invite's topic and creator sections, lists the ones not yet followed as pre-checked
 * choices, and logs an enter event. When the dialog is dismissed, logBranchResult follows the
 * chosen sections and logs an exit event. isReady reads the pending flag that setCollapsed writes,
 * and title returns navFrom.
 */
package flipboard.activities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import branch.BranchProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.UserCommsType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import embedded.EmbeddedItem
import ads.SectionStateHolder
import ads.withTitle
import java.util.LinkedHashMap

class SectionFeedViewModel(private val branchProvider: BranchProvider, private val flipboardManager: FlipboardManager): ActivityViewModel(), SectionStateHolder {
    /**
     * Starts false; isReady reads it and setCollapsed writes it.
     */
    private var pending = false
    /**
     * Insertion-ordered; exposed as sectionStates.
     */
    private val sectionPresenters: MutableMap<Section, SectionViewUsageTracker> = LinkedHashMap()
    /**
     * Written by setNavFrom and returned as title.
     */
    private var navFrom: String = "unknown"
    private var sectionFollowStates: MutableMap<Section, Boolean> = LinkedHashMap()
    override val sectionTitles: MutableMap<Section, String> = LinkedHashMap()
    fun setNavFrom(navFrom: String) {
        this.navFrom = navFrom
    }

    fun showBranchDialog(context: Context) {
        // Returns without showing anything when the provider has no invite.
        val embeddedItem = branchProvider.getInvite(context) ?: return
        val topicLabel = "#${embeddedItem.topicTitle}"
        val creatorLabel = embeddedItem.userName

        val itemsMap = mutableMapOf<String, Boolean>()
        val topic = flipboardManager.currentUser.getSectionById(embeddedItem.topicSectionId)
        val creator = flipboardManager.currentUser.getSectionById(embeddedItem.userSectionId)

        // If both sections are unfollowed, both are listed and the plural title names the
        // creator's first name; if only one is unfollowed, only that one is listed. If both are
        // followed, no dialog is shown and no usage event is sent.
        val title: String = when {
            !topic.isFollowed -> {
                itemsMap[topicLabel] = true
                if (!creator.isFollowed) {
                    itemsMap[creatorLabel] = true
                    // Splits on spaces, so a two-word name yields its first word.
                    val creatorFirstName = creatorLabel.split(" ").first()
                    context.getString(R.string.branch_invite_dialog_title_multiple).format(topicLabel, creatorFirstName)
                } else {
                    context.getString(R.string.branch_invite_dialog_title_singular).format(topicLabel)
                }
            }
            !creator.isFollowed -> {
                itemsMap[creatorLabel] = true
                context.getString(R.string.branch_invite_dialog_title_singular).format(creatorLabel)
            }
            else -> {
                Logger.main.warn("Tried to show a branch dialog when the user already followed both sections")
                return
            }
        }

        // The labels and the checked flags come from the same insertion-ordered map, so the index
        // that the listener receives points back to the right label.
        val items = itemsMap.keys.toTypedArray()
        var followTopic = false
        var followUser = false
        var positiveButtonClicked = false
        MaterialAlertDialogBuilder(context)
            .withTitle(title)
            .setMultiChoiceItems(items, itemsMap.values.toBooleanArray()) { dialog, which, isChecked ->
                itemsMap[items[which]] = isChecked
                val button = (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)
                // Follow stays enabled only while at least one choice is checked.
                button?.isEnabled = !itemsMap.isEmpty() && itemsMap.entries.any { it.value }
            }
            .setPositiveButton(R.string.social_button_follow) { _,_ ->
                followTopic = itemsMap[topicLabel] ?: false
                // A label absent from the map reads as not chosen.
                followUser = itemsMap[creatorLabel] ?: false
                positiveButtonClicked = true
            }
            .setOnDismissListener {
                // Runs however the dialog closes, whether through Follow, Not now or cancel, so
                // each closing logs an exit event.
                logBranchResult(embeddedItem, positiveButtonClicked, followTopic, followUser)
            }
            .setNegativeButton(R.string.not_now_button, null)
            .show()


        // Submitted right after show(), so this enter event comes before the exit event logged on
        // dismissal.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
            set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
        }.submit()
    }

    /**
     * success is 1 only when Follow was pressed. In that case, each chosen section is looked up
     * again, tagged with invite details and followed, and num_items counts them; for example, both
     * chosen gives 2.
     */
    private fun logBranchResult(embeddedItem: EmbeddedItem, positiveButtonClicked: Boolean, followTopic: Boolean, followUser: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).apply {
            set(UsageEvent.CommonEventData.type, UserCommsType.DIALOG)
            set(UsageEvent.CommonEventData.display_style, UsageEvent.EventDataType.branch_deep_link)
            set(UsageEvent.CommonEventData.success, if (positiveButtonClicked) 1 else 0)

            if (positiveButtonClicked) {
                var numItems = 0
                if (followTopic) {
                    val topic = flipboardManager.currentUser.getSectionById(embeddedItem.topicSectionId)
                    // The topic records which user sent the invite, while the creator section
                    // below is only flagged as coming from an invite.
                    topic.inviteInfo.fromUserId = embeddedItem.fromUserId
                    flipboardManager.currentUser.addOrFollowSection(topic,true,true,"branch_deep_link", null, null)
                    numItems++
                }
                if (followUser) {
                    val creator = flipboardManager.currentUser.getSectionById(embeddedItem.userSectionId)
                    creator.inviteInfo.fromInvite = true
                    flipboardManager.currentUser.addOrFollowSection(creator,true,true,"branch_deep_link", null, null)
                    numItems++
                }
                set(UsageEvent.CommonEventData.num_items, numItems)
            }
        }.submit()
    }

    /**
     * The activity's openItemIfNeeded opens an item only while this is false.
     */
    override val isReady: Boolean
        get() = pending

    override val sectionFlags: MutableMap<Section, Boolean>
        get() = sectionFollowStates

    override fun setCollapsed(isCollapsed: Boolean) {
        this.pending = isCollapsed
    }

    override val sectionStates: MutableMap<Section, SectionViewUsageTracker>
        get() = sectionPresenters

    override val title: String
        get() = navFrom

    override val savedPositions: MutableMap<Section, String?> = LinkedHashMap()
    override var preselectedItemOpened = false
}
