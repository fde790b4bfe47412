/*
 * Loads user communication items by id and shows each as an education sheet, full-screen page,
 * dialog, tooltip, toast or snackbar, logging enter and exit usage events around it. Items come
 * from a concurrent cache. loadItems fills that cache from the local catalog, fetchItems fills it
 * from the API, and getItemObservable fetches a single id, returning a cached copy at once while
 * refreshing it in the background. The public show methods go through loadItem to showItem.
 * showItem branches on type and display style, then sends button presses to dispatchAction and
 * after that to the caller's callback. Shared state links the tips: markSeen records ids and posts
 * them on pendingTopicIds, showItem clears an id again, and showCheckItOutTip stores a section
 * that the personalize-topic and added-to-home tips read later.
 */
package ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.boards.subscribeWithLoadingAndLog
import app.rx.EventBus
import app.rx.LoggingDisposableObserver
import app.util2.StringFormatter
import app.util2.getColorCompat
import app.util2.observeOnComputation
import app.util2.observeOnIo
import com.google.android.material.R
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.EduSheetBuilder
import flipboard.gui.PopoverWindow
import flipboard.activities.LaunchActivity
import flipboard.io.Favorites
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.ConfigSettingsLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import messages.AppLogger
import java.util.concurrent.ConcurrentHashMap
import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder

/**
 * A singleton, so the seen ids, current section, callbacks and item cache below are shared by
 * every caller in the process.
 */
object UserCommsManager {
    /**
     * Holds the ids passed to markSeen. Several tip methods go ahead only when their id is here.
     * showItem removes an item's id when it shows that item, which lets markSeen add and post the
     * id again.
     */
    private val seenTipIds: MutableSet<String> = mutableSetOf()
    /**
     * Set by showCheckItOutTip when its item loads. showPersonalizeTopicTip and showAddedToHomeTip
     * return early while it is null or its title is blank, and otherwise use that title in their
     * text.
     */
    private var currentSection: Section? = null

    /**
     * Emits the ids of user comms as they are marked seen.
     */
    val pendingTopicIds = EventBus<String>()

    /**
     * Full-screen callbacks keyed by user comm id. showItem stores them and acceptItem runs them.
     * Nothing here removes an entry, so a later item with the same id replaces the earlier
     * callback.
     */
    private val activityCallbacks = mutableMapOf<String, (FlipboardActivity, String?) -> Unit>()
    /**
     * Caches items by id. As a ConcurrentHashMap it rejects null keys and values, so fetchItems
     * stores only items that have an id.
     */
    private val items: MutableMap<String, UserCommsItem> = ConcurrentHashMap()

    /**
     * Builds an exit event with the item's type, its display style when set, and its id. It adds
     * target_id=accept only when actionTaken is true, and adds page_num only when pagesSeen is
     * given. The modifier receives the finished event and the flag. If the modifier returns null,
     * the unmodified event is submitted; otherwise its result is submitted.
     */
    private fun logItemExit(
        item: UserCommsItem,
        actionTaken: Boolean,
        pagesSeen: Int? = null,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent?)? = null,
    ) {
        UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.user_comm
        ).apply {
            set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let {
                set(
                    UsageEvent.CommonEventData.display_style,
                    it.toString()
                )
            }
            set(UsageEvent.CommonEventData.item_type, item.id)
            if (actionTaken) {
                set(
                    UsageEvent.CommonEventData.target_id,
                    UsageEvent.CommonEventData.accept,
                )
            }
            pagesSeen?.let {
                set(UsageEvent.CommonEventData.page_num, it)
            }
        }.let { event ->
            modifyExitUsageEvent?.invoke(event, actionTaken) ?: event
        }.submit()
    }

    /**
     *
     * Construct and show a user comm item according to its type and display style
     *
     * @param view the anchor for a tooltip or the view a snackbar is shown from
     * @param actionValue the value dispatched when the accept action is taken
     * @param title the title shown by the item
     * @param description a more detailed description of the item
     * @param actionCallback called with the accept action's value and the pressed button
     * @param modifyExitUsageEvent lets the caller adjust the exit usage event before it is submitted
     *
     */
    fun showItem(
        item: UserCommsItem,
        activity: Activity,
        view: View? = null,
        actionValue: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        description: CharSequence? = item.description,
        actionCallback: ((String?, Int?) -> Unit)? = null,
        onDismissed: (() -> Unit)? = null,
        activityCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        modifyExitUsageEvent: ((UsageEvent, Boolean) -> UsageEvent?)? = null,
    ) {
        // Clear the item from the local seen cache
        removeSeenId(item.id)
        // The accept listeners below capture this flag and set it after dispatching. The dismiss
        // listeners read it, so the exit event records whether accept was pressed before the
        // sheet, dialog or snackbar closed.
        var actionTaken = false
        // Branches on type first, then on display style for EDU and DIRECT_RESPONSE. An
        // unsupported combination, a null type, or a missing title or anchor is reported as a
        // non-fatal error, and nothing is shown.
        when (item.type) {
            UserCommsType.EDU -> when (item.displayStyleType) {
                UserCommsDisplayType.SLIDE_UP_SHEET -> {
                    EduSheetBuilder
                        .createFromText(
                            activity,
                            title.orEmpty(),
                            description
                        )
                        .setOnDismissListener {
                            logItemExit(item, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent)
                        }.run {
                            // A null or empty close title leaves the builder unchanged, so no
                            // secondary button text is set.
                            item.closeButtonTitle?.takeIf { it.isNotEmpty() }?.let {
                                setSecondaryActionText(it)
                            } ?: this
                        }.run {
                            val acceptTitle = item.acceptButtonTitle
                            // The primary button is added only when there is both an accept title
                            // and an accept action; otherwise the builder passes through
                            // unchanged.
                            if (acceptTitle.isNullOrEmpty()) this else {
                                item.acceptButtonAction?.let {
                                    setPrimaryActionText(acceptTitle) {
                                        // The which value tells an actionCallback shared across
                                        // styles where the press came from. Here it is -1, the
                                        // snackbar passes -3, the dialog passes the value its own
                                        // listener receives, and the tooltip passes null.
                                        dispatchAction(
                                            activity = activity,
                                            action = item.acceptButtonAction,
                                            which = -1,
                                            actionValue = actionValue,
                                            actionCallback = actionCallback
                                        )
                                        actionTaken = true
                                    }
                                } ?: this
                            }
                        }
                        .show()
                        .also {
                            // onDismissed runs right after show(), not when the sheet closes. The
                            // closing is tracked only by the dismiss listener's exit event.
                            onDismissed?.invoke()
                        }
                    logItemEntered(item = item)
                }

                UserCommsDisplayType.FULL_SCREEN -> {
                    // The callback is stored only when both the id and a callback exist.
                    // acceptItem later looks it up by this id and runs it.
                    item.id?.let { id -> activityCallback?.let { activityCallbacks[id] = it } }

                    // A null id becomes the empty string for the start call and the image lookup,
                    // and in that case no callback was stored above.
                    val userCommId = item.id.orEmpty()
                    EduFullScreenActivity.start(
                        context = activity,
                        userCommId = userCommId,
                        pages = item.pages,
                        defaultDrawableResId = UserCommsCatalog.getGroupMagazineImages(userCommId),
                        primaryActionDisplay = item.acceptButtonTitle.orEmpty(),
                        // The group magazines introduction has no close button: it ends with its
                        // primary action.
                        showCloseButton = !setOf(
                            "launch_group_magazines"
                        ).contains(userCommId),
                    )
                    // As with the sheet, onDismissed runs as soon as the activity start is
                    // requested. Only the enter event is logged here; for this style the exit
                    // event comes from dismissItem or acceptItem.
                    onDismissed?.invoke()

                    logItemEntered(item = item)
                }

                else -> CrashReporter.reportNonFatal(
                    IllegalStateException(
                        "Given display style not supported: ${item.displayStyleType}"
                    )
                )
            }

            // A dialog needs a title. With a null title the run block is skipped and the elvis
            // branch reports the item instead.
            UserCommsType.DIALOG -> title?.run {
                DialogFactory.create(AlertDialogBuilder(activity), this).setMessage(
                    description
                ).setPositiveButton(
                    item.acceptButtonTitle
                ) { _, which ->
                    dispatchAction(
                        activity = activity,
                        action = item.acceptButtonAction,
                        actionValue = actionValue,
                        actionCallback = actionCallback,
                        which = which
                    )
                    actionTaken = true
                }.setNegativeButton(item.closeButtonTitle, null).setOnDismissListener {
                    // The close button has no listener of its own, so pressing it only dismisses
                    // the dialog. Every dismissal, including the one after the positive button,
                    // reaches this listener, which logs the exit with the current actionTaken
                    // value.
                    logItemExit(item, actionTaken, modifyExitUsageEvent = modifyExitUsageEvent)
                }.show().also {
                    onDismissed?.invoke()
                    logItemEntered(
                        item = item
                    )
                }.findViewById<View?>(android.R.id.message).let {
                    // The message view can be found only after show(). Giving it
                    // LinkMovementMethod makes links in an HTML description, such as the one
                    // showToxicWarning builds, respond to taps.
                    if (it is TextView) {
                        it.movementMethod = LinkMovementMethod.getInstance()
                    }
                }
            } ?: run {
                CrashReporter.reportNonFatal(
                    IllegalStateException(
                        "Tried to show a dialog without a title: ${item.id}"
                    )
                )
            }

            null -> CrashReporter.reportNonFatal(
                IllegalStateException("Tried to show a user comm without a type: ${item.id}")
            )

            UserCommsType.TOOLTIP -> {
                // Both an anchor and a title are required. The return leaves showItem without
                // logging any event and without calling onDismissed.
                if (view == null || title == null) {
                    CrashReporter.reportNonFatal(
                        IllegalStateException(
                            "Tried to show a tooltip without an anchor view or a title: ${item.id}"
                        )
                    )
                    return
                }

                // The single popover button shows the accept title when there is an accept action,
                // and the close title (or empty text) otherwise. Either way a tap logs the exit
                // and calls dispatchAction without an actionValue, so a URL action opens nothing
                // here, while a SEQUENCE action still marks its value seen.
                val actionText = if (item.acceptButtonAction != null) {
                    item.acceptButtonTitle
                } else {
                    item.closeButtonTitle.orEmpty()
                }

                PopoverWindow(
                    activity,
                    view,
                    item.tooltipOrientation ?: PopoverWindow.Orientation.VERTICAL,
                    darkeningPaintColor = activity.getColorCompat(android.R.color.transparent),
                    hintText = title,
                    closeText = actionText,
                    useHintStyle = item.displayStyleType == UserCommsDisplayType.HINT,
                    onActionClick = {
                        logItemExit(item, false, modifyExitUsageEvent = modifyExitUsageEvent)
                        dispatchAction(
                            activity = activity,
                            action = item.acceptButtonAction,
                            actionCallback = actionCallback
                        )
                    }
                ).apply {
                    isOutsideTouchable = true
                    touchDismissEnabled = true
                }.run {
                    // Showing is deferred through postFunction. onDismissed and the enter event
                    // run inside the same deferred block, after show().
                    FlipboardManager.instance.postFunction {
                        show()
                        onDismissed?.invoke()
                        logItemEntered(
                            item = item
                        )
                    }
                }
            }

            UserCommsType.DIRECT_RESPONSE -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.TOAST -> {
                        // A toast needs only a title. With a null title nothing is shown, but the
                        // enter event is still logged, and toasts log no exit event here.
                        title?.let { t -> AppLogger.showToast(activity, t) }
                        logItemEntered(item = item)
                    }
                    UserCommsDisplayType.SNACKBAR -> {
                        // An empty title is also rejected here, whereas the tooltip check rejects
                        // only null.
                        if (title.isNullOrEmpty() || view == null) {
                            CrashReporter.reportNonFatal(
                                IllegalStateException("Tried to show a snackbar without an anchor view or a title: ${item.id}")
                            )
                            return
                        }
                        // item.duration is passed straight to Snackbar.make as the duration.
                        Snackbar.make(
                            view,
                            title,
                            item.duration
                        ).setAction(
                            item.acceptButtonTitle,
                            /* listener = */ {
                                dispatchAction(
                                    activity = activity,
                                    action = item.acceptButtonAction,
                                    actionValue = actionValue,
                                    which = -3,
                                    actionCallback = actionCallback
                                )
                                actionTaken = true
                            }
                        ).addCallback(
                            /* callback = */
                            object : Snackbar.Callback() {
                                // Runs for every dismissal cause, such as timeout, swipe, action
                                // click or replacement. When the action button caused the
                                // dismissal, its listener has already set actionTaken, so the exit
                                // event marks the item accepted.
                                override fun onDismissed(
                                    transientBottomBar: Snackbar?,
                                    event: Int,
                                ) {
                                    super.onDismissed(transientBottomBar, event)
                                    logItemExit(
                                        item,
                                        actionTaken,
                                        modifyExitUsageEvent = modifyExitUsageEvent
                                    )
                                }
                            }
                        ).show().also {
                            onDismissed?.invoke()
                            logItemEntered(
                                item = item
                            )
                        }
                    }

                    else -> CrashReporter.reportNonFatal(
                        IllegalStateException(
                            "Given display style ${item.displayStyleType} not supported for ${item.id}"
                        )
                    )
                }
            }
        }
    }

    /**
     * Logs an enter event with the same type, display style and id fields as logItemExit, so the
     * two events can be paired by item id. It carries no accept flag and no page count.
     */
    private fun logItemEntered(item: UserCommsItem) {
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.user_comm
        ).also {
            it.set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { displayStyle ->
                it.set(
                    UsageEvent.CommonEventData.display_style,
                    displayStyle.toString()
                )
            }
            it.set(UsageEvent.CommonEventData.item_type, item.id)
        }.submit()
    }

    /**
     * Performs the action's built-in effect, then always calls actionCallback with the action's
     * own value and the which value. A null action or an unhandled type skips the effect but still
     * reaches the callback. actionValue is used only to build the URL intent.
     */
    private fun dispatchAction(
        activity: Activity,
        action: UserCommsAction?,
        actionValue: String? = null,
        which: Int? = null,
        actionCallback: ((String?, Int?) -> Unit)? = null,
    ) {
        when (action?.type) {
            UserCommsActionType.URL -> {
                // Open the deep link through a VIEW intent
                actionValue?.let {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            // The parsed actionValue keeps any query parameters it already has,
                            // and navFrom=snackbar is appended after them. A null actionValue
                            // opens nothing.
                            data = Uri.parse(actionValue).buildUpon().appendQueryParameter(
                                "navFrom",
                                "snackbar"
                            ).build()
                        }
                    )
                }
            }
            // Marks the action's value seen. The value is posted on pendingTopicIds only the first
            // time, and a null value is ignored.
            UserCommsActionType.SEQUENCE -> markSeen(action?.value)
            else -> {}
        }
        actionCallback?.invoke(action?.value, which)
    }

    /**
     *
     * Attempt to load the given user comm item
     *
     * @param userCommsId the id of the item to load
     * @param onError the given callback to emit when loading fails
     * @param onItem the given callback to dispatch when the operation succeeds
     *
     */
    private fun loadItem(
        userCommsId: String,
        onError: ((Throwable) -> Unit)? = null,
        onItem: (UserCommsItem) -> Unit
    ) = getItemObservable(userCommsId)
        .observeOnComputation()
        .doOnNext(onItem)
        .doOnError { onError?.invoke(it) }
        .subscribe(LoggingDisposableObserver())

    /**
     * Return the cached item for the given id and refresh it from the API,
     * or fetch it from the API if it isn't cached.
     *
     * @param userCommsId the id of the item to load
     */
    private fun getItemObservable(userCommsId: String): Observable<UserCommsItem> {
        // When the item is cached, the caller gets the cached copy at once while a separate
        // subscription refetches it. That refresh only updates the cache, so the fresh copy is
        // used on the next load. When nothing is cached, the caller waits for the network result.
        return items[userCommsId]?.let {
            Observable.just(it).also {
                fetchItemFromServer(userCommsId).subscribe(
                    LoggingDisposableObserver()
                )
            }
        } ?: run {
            fetchItemFromServer(userCommsId)
        }
    }

    /**
     * Each emitted item overwrites the cache entry under the requested id, not under the item's
     * own id field.
     */
    private fun fetchItemFromServer(userCommsId: String): Observable<UserCommsItem> {
        return FlipboardManager.instance.apiClient.getUserComms(userCommsId)
            .observeOnIo()
            .doOnNext {
                items[userCommsId] = it
            }
    }

    /**
     * Synchronized on the object, like markSeen, so a removal and an add of the same id cannot
     * interleave on the set.
     */
    @Synchronized
    private fun removeSeenId(id: String?) {
        seenTipIds.remove(id)
    }

    /**
     *
     * Fulfill any param placeholders with a given value
     * @param arg the value to substitute
     *
     */
    private fun formatMessage(target: String?, arg: String?): String? {
        // Example: the target "Add %s to home?" with arg "Cooking" gives "Add Cooking to home?". A
        // null or empty target gives null, a target without a placeholder comes back unchanged,
        // and a null arg is formatted as "null". A target with two %s placeholders throws
        // MissingFormatArgumentException.
        return if (target.isNullOrEmpty())
            null
        else
            String.format(target, arg)
    }

    /**
     * Show the add-to-home prompt for a followed topic
     * @param activity used for showing the prompt and opening intents
     * @param followedTopicSection the followed topic's section
     *
     */
    fun onTopicFollowed(
        activity: FlipboardActivity,
        followedTopicSection: Section,
        navFrom: String
    ) {
        // Nothing happens for a section without a title, since that title fills the placeholders
        // in the item's title and description.
        followedTopicSection.title?.let { topicName ->
            loadItem("add_magazine_to_home") { item ->
                showItem(
                    item,
                    activity,
                    title = formatMessage(
                        item.title,
                        topicName
                    ),
                    description = formatMessage(
                        item.description,
                        topicName
                    ),
                    actionCallback = { _, _ ->
                        val responseCall = Favorites.addFavorite2(followedTopicSection, navFrom)

                        responseCall.subscribeWithLoadingAndLog(
                            activity = activity,
                            navFrom = navFrom,
                            section = followedTopicSection,
                            eventType = UsageEvent.EventDataType.add_to_home,
                            navMethod = UsageEvent.MethodEventData.personalize,
                            navFromForFavorite = navFrom
                        )

                        when {
                            // Only the first matching branch runs. A topic section goes on to the
                            // check-it-out tip. Only a non-topic section followed from
                            // follow_button marks follow_tab_tip_id seen.
                            followedTopicSection.isTopic -> showCheckItOutTip(
                                activity,
                                followedTopicSection,
                                navFrom
                            )
                            navFrom == "follow_button" -> markSeen("follow_tab_tip_id")
                        }
                    }
                )
            }
        }
    }

    fun showGroupMagazinesTip(activity: FlipboardActivity) {
        // onDismissed records the comm as seen, and the sheet and full-screen paths call it right
        // after showing. The activityCallback is kept only for a FULL_SCREEN edu, where acceptItem
        // later opens group magazines with the accepted value.
        loadItem("launch_group_magazines") {
            showItem(
                it,
                activity,
                onDismissed = {
                    UserCommsSeenStore.setSeenUserComm("launch_group_magazines", true)
                },
                activityCallback = { currentActivity: FlipboardActivity, actionValue ->
                    IntentFactory.openGroupMagazines(currentActivity, actionValue)
                }
            )
        }
    }

    fun showLikeFeedbackTip(
        activity: FlipboardActivity,
        anchorView: View,
        authorSectionLink: FeedSectionLink
    ) {
        // The action value is filled from the author link's remoteid and the title from its title.
        // If either template is missing or the result is blank, no tip is shown. Example: the
        // title "Follow %s" with author title "Daily News" gives "Follow Daily News".
        loadItem("like_feedback_snackbar") { item ->
            val formattedActionValue =
                item.acceptButtonAction?.value?.let { formatMessage(it, authorSectionLink.remoteid) }
            val formattedTitle = formatMessage(item.title, authorSectionLink.title)

            if (formattedActionValue.isNullOrBlank() || formattedTitle.isNullOrBlank()) {
                return@loadItem
            }

            // On accept, dispatchAction first handles the formatted action value. This callback
            // then shows a short confirmation snackbar with the author's title on the same anchor.
            showItem(
                item = item,
                activity = activity,
                view = anchorView,
                actionValue = formattedActionValue,
                title = formattedTitle,
                actionCallback = { _, _ ->
                    Snackbar.make(
                        anchorView,
                        StringFormatter.format(
                            activity.getString(flipboard.core.R.string.section_followed_toast_message),
                            authorSectionLink.title
                        ),
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            )
        }
    }

    /**
     * Shows the server's tooltip [userCommsId] anchored to [anchorView]; [onShown] runs once it is
     * shown, [onError] when it cannot be loaded.
     */
    fun showTooltip(activity: FlipboardActivity, userCommsId: String, anchorView: View, onError: () -> Unit, onShown: () -> Unit) {
        // onShown runs as soon as showItem returns, even when showItem only reported a missing
        // type, anchor or title. onError runs when loading fails.
        loadItem(userCommsId, onError = { onError() }) { item ->
            showItem(item, activity, anchorView)
            onShown()
        }
    }

    fun showPersonalizeTip(activity: FlipboardActivity, sectionActionButton: View) {
        // The tip is shown only when markSeen has received this id and UserCommsSeenStore has no
        // record of it. Dismissal writes that record, after which this check fails.
        if (seenTipIds.contains("personalize_for_you") &&
            !UserCommsSeenStore.hasSeenUserComm("personalize_for_you")
        ) {
            loadItem("personalize_for_you") { item ->
                showItem(
                    item,
                    activity,
                    sectionActionButton,
                    actionCallback = { _, _ ->
                        markSeen("follow_tab_tip_id")
                    },
                    onDismissed = {
                        UserCommsSeenStore.setSeenUserComm("personalize_for_you", true)
                    }
                )
            }
        }
    }

    fun showPersonalizeTopicTip(
        activity: FlipboardActivity,
        personalizeButtonView: View,
        section: Section
    ) {
        // The tip requires three things: a non-blank title on the section saved by
        // showCheckItOutTip, the same sectionType as the given section, and the id marked seen.
        // Example: if currentSection is a followed topic, a personalize button for a section of
        // another type shows nothing.
        if (currentSection?.title.isNullOrBlank()) return

        if (currentSection?.sectionType == section.sectionType &&
            seenTipIds.contains("topic_added_personalize_tip")
        ) {
            loadItem("topic_added_personalize_tip") { item ->
                val title = currentSection?.title.orEmpty()

                showItem(
                    item,
                    activity,
                    personalizeButtonView,
                    title = formatMessage(item.title, title),
                )
            }
        }
    }

    fun showCheckItOutTip(
        activity: FlipboardActivity,
        followedTopicSection: Section,
        navFrom: String
    ) {
        // Skipped once the store records this id, and onDismissed writes that record right after
        // showing. currentSection is set only when the item actually loads, just before it is
        // shown.
        if (!UserCommsSeenStore.hasSeenUserComm("topic_added_to_home_check_it_out")) {
            loadItem("topic_added_to_home_check_it_out") { item ->
                currentSection = followedTopicSection

                showItem(
                    item,
                    activity,
                    activity.contentContainer,
                    actionCallback = { _, _ ->
                        // The home screen opens on the followed topic.
                        val intent = LaunchActivity.createIntent(activity, navFrom, followedTopicSection.remoteId)
                        activity.startActivity(intent)
                    },
                    onDismissed = {
                        UserCommsSeenStore.setSeenUserComm(
                            "topic_added_to_home_check_it_out",
                            true
                        )
                    }
                )
            }
        }
    }

    /** A page of the home carousel was picked: the "added to home" tip points at its title. */
    fun onCarouselPageSelected(activity: FlipboardActivity, selectedTitleView: View) = showAddedToHomeTip(activity, selectedTitleView)

    fun showAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        // Uses the same gates as showPersonalizeTopicTip except the section type check: a titled
        // currentSection and the id marked seen.
        if (currentSection?.title.isNullOrBlank()) return

        if (seenTipIds.contains("topic_added_to_home_tip")) {
            loadItem("topic_added_to_home_tip") { item ->
                val title = currentSection?.title.orEmpty()

                showItem(
                    item,
                    activity,
                    sectionView,
                    title = formatMessage(item.title, title)
                )
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(
        activity: FlipboardActivity,
        actionCallback: ((String?, Int?) -> Unit)?
    ) {
        loadItem("toxic_warning_dialog") {
            // The string resource takes the community guidelines URL as a format argument and is
            // parsed as HTML. If the item is a DIALOG, its link becomes tappable through the
            // LinkMovementMethod set in showItem.
            val fromHtml: CharSequence =
                Html.fromHtml(
                    activity.getString(
                        flipboard.core.R.string.toxic_comment_confirmation_message,
                        ConfigSettingsLoader.getConfig().communityGuidelinesURLString
                    )
                )
            showItem(
                it,
                activity,
                description = fromHtml,
                actionCallback = actionCallback,
                modifyExitUsageEvent = { event, accepted ->
                    event.set(
                        UsageEvent.CommonEventData.target_id,
                        if (accepted) null else UsageEvent.CommonEventData.accept
                    )
                    event
                }
            )
        }
    }

    fun showUserComm(
        activity: Activity,
        userCommId: String,
        view: View? = null,
        actionCallback: ((String?, Int?) -> Unit)? = null,
        activityCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onDismissed: (() -> Unit)? = null,
    ) {
        // Loads by id and shows with the defaults, so the title, description and action value come
        // from the item itself. Load failures go to onError when it is given.
        loadItem(userCommsId = userCommId, onError = onError) { item ->
            showItem(
                item,
                activity,
                view,
                actionCallback = actionCallback,
                activityCallback = activityCallback,
                onDismissed = onDismissed,
            )
        }
    }

    /**
     * Loads the items from the local catalog if they haven't already been loaded.
     */
    fun loadItems(context: Context) {
        // Fills only an empty cache. If fetchItems or a server fetch has stored anything first, no
        // catalog item is added at all.
        if (items.isEmpty()) {
            items.putAll(UserCommsCatalog.buildUserComms(context))
        }
    }

    /**
     * Logs a non-accept exit for a cached id; an id not in the cache is ignored. Unlike
     * acceptItem, it runs no stored activity callback.
     */
    @Synchronized
    fun dismissItem(userCommId: String) {
        items[userCommId]?.let { item ->
            logItemExit(item, false)
        }
    }

    /**
     * Logs an accepted exit when the item is cached, then runs the stored callback even if the
     * item is not cached. The callback stays stored, so a repeated accept runs it again.
     */
    @Synchronized
    fun acceptItem(
        userCommId: String,
        callingActivity: FlipboardActivity,
        actionValue: String?
    ) {
        items[userCommId]?.let { item ->
            logItemExit(item, true)
        }
        activityCallbacks[userCommId]?.invoke(callingActivity, actionValue)
    }

    /**
     * Adds the id and posts it on pendingTopicIds only on the first add; null and repeated ids do
     * nothing. Example: calling markSeen("follow_tab_tip_id") twice posts once, unless showItem
     * shows that id in between, which clears it.
     */
    @Synchronized
    fun markSeen(id: String?) {
        if (id != null && !seenTipIds.contains(id)) {
            seenTipIds.add(id)
            pendingTopicIds.post(id)
        }
    }

    /**
     * Fetches the user comms from the API and caches them, unless the API is disabled in the config.
     */
    fun fetchItems() {
        // When the config disables the API, nothing is fetched and the cache keeps what loadItems
        // or earlier fetches stored. Each result with an id overwrites the cached entry for that
        // id, and results without an id are skipped.
        if (!ConfigSettingsLoader.getConfig().disableUserCommsApi) {
            FlipboardManager.instance.apiClient.flapNetwork.edus
                .observeOnIo()
                .doOnNext { response ->
                    for (item in response.results) {
                        item.id?.let { id -> items[id] = item }
                    }
                }
                .subscribe(LoggingDisposableObserver())
        }
    }
}
