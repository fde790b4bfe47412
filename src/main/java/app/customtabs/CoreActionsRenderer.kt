/*
 * Builds the Custom Tabs secondary toolbar and overflow menu entries for an item's social actions,
 * and turns their clicks into SocialActionType callbacks. applyCoreActions saves the action states
 * and click callback in this object's fields. It then attaches RemoteViews built from those
 * states, plus one broadcast PendingIntent aimed at CustomTabsReceiver. addActionButtons adds menu
 * entries whose PendingIntents each carry a CoreAction id as an extra. onActionClicked maps a
 * clicked view id or menu id to an action type, invokes the saved callback and redraws the toolbar
 * on the launcher's current session, so applyCoreActions must have run first.
 */
package app.customtabs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.graphics.drawable.toBitmap
import com.flipboard.customTabs.CustomTabsReceiver
import flipboard.core.R
import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.CoreActionsStyle
import flipboard.gui.section.ActionIconState
import flipboard.gui.section.CoreActionSpecs
import flipboard.gui.section.SocialActionType
import flipboard.gui.ActionStrings
import flipboard.service.FlipboardManager
import messages.AppLogger
import app.util2.PendingIntentFlags
import app.util2.getColorCompat
import app.util2.getDrawableCompat

object CoreActionsRenderer {

    /**
     * The id strings are what createActionIntent puts in the "extra_menu_item_action" extra and
     * what onActionClicked compares against menuItemId.
     */
    private enum class CoreAction(val id: String) {
        Like("action_like"),
        Comment("action_comment"),
        Flip("action_flip"),
        Share("action_share"),
        ExternalShare("action_external_share"),
        MastodonBoost("action_mastodon_boost"),
    }

    /**
     * This is one fixed request code for the toolbar broadcast, so every createReceiverIntent call
     * resolves to the same PendingIntent. It differs from the 555–559 codes used for menu items
     * because Android treats PendingIntents that differ only in extras as the same intent.
     */
    private const val REQUEST_CODE: Int = 8765309

    /**
     * These are the clickable view ids handed to setSecondaryToolbarViews; the count text views
     * are not among them. onActionClicked checks viewId against exactly these four.
     */
    private val coreActionIds: IntArray = intArrayOf(
        R.id.custom_tabs_core_actions_like_action,
        R.id.custom_tabs_core_actions_comment_action,
        R.id.custom_tabs_core_actions_flip_action,
        R.id.custom_tabs_core_actions_share_action,
    )

    // Kept so that the whole toolbar can be rebuilt whenever an action changes its state.
    private var coreActionStates: CoreActionStates? = null

    /**
     * This stays null until applyCoreActions runs; while null, onActionClicked returns without
     * doing anything.
     */
    private var onActionClick: ((SocialActionType) -> Unit)? = null

    /**
     * This PendingIntent passes true to applyMutability, where the menu intents pass false,
     * because the browser fills the clicked view id into the toolbar broadcast.
     * FLAG_UPDATE_CURRENT updates the single shared intent in place.
     */
    private fun createReceiverIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context.applicationContext,
            REQUEST_CODE,
            Intent(context.applicationContext, CustomTabsReceiver::class.java),
            PendingIntentFlags.applyMutability(PendingIntent.FLAG_UPDATE_CURRENT, true),
        )
    }

    /**
     * The style picks which like and share specs to use. The enabled and visible flags in
     * coreActionStates are not read here, only selection and counts.
     */
    private fun buildRemoteViews(context: Context, coreActionStates: CoreActionStates): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, R.layout.custom_tabs_core_actions)
        val likeActionSpec = when (coreActionStates.coreActionsConfiguration) {
            CoreActionsStyle.MASTODON -> CoreActionSpecs.mastodonLikeSpec
            CoreActionsStyle.FLIPBOARD, CoreActionsStyle.EXTERNAL -> CoreActionSpecs.likeSpec
        }

        // The spec's selected icon is used only when the spec has one and the like is selected.
        // Otherwise the plain icon is tinted white and set as a bitmap.
        if (likeActionSpec.hasSelectedIcon && coreActionStates.like.isSelected) {
            remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_like_action, likeActionSpec.selectedIconRes)
        } else {
            remoteViews.setImageViewBitmap(
                R.id.custom_tabs_core_actions_like_action,
                AppLogger.tintDrawable(context.getDrawableCompat(likeActionSpec.iconRes), context.getColorCompat(R.color.white)).toBitmap()
            )
        }

        // A count is written unless the spec is INVISIBLE_IF_ZERO and the count is 0. For example,
        // a like count of 0 under INVISIBLE_IF_ZERO leaves the layout's own text, while a count of
        // 3 writes "3".
        if (likeActionSpec.countVisibility != ActionIconState.CountVisibility.INVISIBLE_IF_ZERO || coreActionStates.like.count != 0) {
            remoteViews.setTextViewText(R.id.custom_tabs_core_actions_like_count, coreActionStates.like.count.toString())
        }

        remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_comment_action, CoreActionSpecs.commentSpec.iconRes)
        if (CoreActionSpecs.commentSpec.countVisibility != ActionIconState.CountVisibility.INVISIBLE_IF_ZERO || coreActionStates.comment.count != 0) {
            remoteViews.setTextViewText(R.id.custom_tabs_core_actions_comment_count, coreActionStates.comment.count.toString())
        }

        remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_flip_action, CoreActionSpecs.flipSpec.iconRes)
        if (CoreActionSpecs.flipSpec.countVisibility != ActionIconState.CountVisibility.INVISIBLE_IF_ZERO || coreActionStates.flip.count != 0) {
            remoteViews.setTextViewText(R.id.custom_tabs_core_actions_flip_count, coreActionStates.flip.count.toString())
        }

        // Each style maps to its own share spec. Because this `when` is an expression over the
        // enum, adding a CoreActionsStyle value stops compilation here until a branch is added.
        val shareOptionId = when (coreActionStates.coreActionsConfiguration) {
            CoreActionsStyle.MASTODON -> CoreActionSpecs.mastodonShareSpec.iconRes
            CoreActionsStyle.FLIPBOARD -> CoreActionSpecs.shareSpec.iconRes
            CoreActionsStyle.EXTERNAL -> CoreActionSpecs.externalShareSpec.iconRes
        }
        remoteViews.setImageViewResource(R.id.custom_tabs_core_actions_share_action, shareOptionId)

        return remoteViews
    }

    /**
     * This is an extension on the builder, so callers reach it inside with(CoreActionsRenderer).
     * Each call overwrites the saved states and callback, so clicks always go to the most recently
     * configured tab's item.
     */
    fun CustomTabsIntent.Builder.applyCoreActions(
        context: Context,
        coreActionStates: CoreActionStates,
        onCoreActionClick: (SocialActionType) -> Unit,
    ): CustomTabsIntent.Builder {
        this@CoreActionsRenderer.coreActionStates = coreActionStates
        this@CoreActionsRenderer.onActionClick = onCoreActionClick

        return setSecondaryToolbarViews(
            buildRemoteViews(context, coreActionStates),
            coreActionIds,
            createReceiverIntent(context)
        )
    }

    /**
     * This adds four fixed menu entries with request codes 555–558. A fifth entry with code 559 is
     * added only for MASTODON (boost) or EXTERNAL (repost), so the two never share that code
     * within one builder; FLIPBOARD adds no fifth entry.
     */
    fun CustomTabsIntent.Builder.addActionButtons(
        context: Context,
        serviceId: String?,
        coreActionsConfiguration: CoreActionsStyle
    ): CustomTabsIntent.Builder {
        val serviceConfig = FlipboardManager.instance.getConfigServiceOrDefault(serviceId)
        var label: String = ActionStrings.likeActionString(context, serviceConfig)

        // Only the first character is title-cased, so "like it" becomes "Like it". An empty label
        // is left empty rather than indexed.
        if (label.isNotEmpty()) {
            val firstChar = label[0]
            label = (if (firstChar.isLowerCase()) firstChar.titlecase() else firstChar.toString()) + label.substring(1)
        }

        addMenuItem(label, createActionIntent(context, 555, CoreAction.Like.id))
        addMenuItem(context.getString(R.string.social_action_commentary), createActionIntent(context, 556, CoreAction.Comment.id))
        addMenuItem(context.getString(R.string.flip_button), createActionIntent(context, 557, CoreAction.Flip.id))
        addMenuItem(context.getString(R.string.share_button), createActionIntent(context, 558, CoreAction.Share.id))

        if(coreActionsConfiguration == CoreActionsStyle.MASTODON) {
            addMenuItem(context.getString(R.string.social_action_boost_on_mastodon), createActionIntent(context, 559, CoreAction.MastodonBoost.id))
        } else if(coreActionsConfiguration == CoreActionsStyle.EXTERNAL) {
            addMenuItem(context.getString(R.string.social_action_repost), createActionIntent(context, 559, CoreAction.ExternalShare.id))
        }
        return this
    }

    /**
     * The extras are fixed at creation, so the intent can be immutable. Because the flags are 0,
     * an existing PendingIntent with the same request code is returned unchanged, which is why
     * each action has its own code.
     */
    private fun createActionIntent(context: Context, requestCode: Int, id: String): PendingIntent {
        val applicationContext = context.applicationContext
        val intent = Intent(context.applicationContext, CustomTabsReceiver::class.java)
        intent.putExtra("extra_menu_item_action", id)
        return PendingIntent.getBroadcast(
            applicationContext,
            requestCode,
            intent,
            PendingIntentFlags.applyMutability(0, false),
        )
    }

    /**
     * View ids are checked before menu ids, in branch order. An unmatched id gives null, so no
     * callback runs, but the toolbar is still rebuilt.
     */
    fun onActionClicked(context: Context, viewId: Int, menuItemId: String?) {
        val coreActionStates = coreActionStates ?: return
        val onActionClick = onActionClick ?: return

        val actionType: SocialActionType? = when {
            viewId == R.id.custom_tabs_core_actions_like_action || CoreAction.Like.id == menuItemId -> {
                // The selection is toggled before the callback, whether the like came from the
                // toolbar or the menu, so the redraw below shows the new state. The like count is
                // left as it was.
                coreActionStates.like.isSelected = !coreActionStates.like.isSelected
                when (coreActionStates.coreActionsConfiguration) {
                    CoreActionsStyle.MASTODON -> CoreActionSpecs.mastodonLikeSpec.actionType
                    CoreActionsStyle.FLIPBOARD, CoreActionsStyle.EXTERNAL -> CoreActionSpecs.likeSpec.actionType
                }
            }
            viewId == R.id.custom_tabs_core_actions_comment_action || CoreAction.Comment.id == menuItemId -> SocialActionType.COMMENT
            viewId == R.id.custom_tabs_core_actions_flip_action || CoreAction.Flip.id == menuItemId -> SocialActionType.FLIP
            // The toolbar share button follows the style's share spec, while the menu's Share
            // entry always yields SHARE.
            viewId == R.id.custom_tabs_core_actions_share_action -> {
                when (coreActionStates.coreActionsConfiguration) {
                    CoreActionsStyle.MASTODON -> CoreActionSpecs.mastodonShareSpec.actionType
                    CoreActionsStyle.FLIPBOARD -> CoreActionSpecs.shareSpec.actionType
                    CoreActionsStyle.EXTERNAL -> CoreActionSpecs.externalShareSpec.actionType
                }
            }
            CoreAction.Share.id == menuItemId -> SocialActionType.SHARE
            CoreAction.ExternalShare.id == menuItemId -> SocialActionType.EXTERNAL_REPOST
            CoreAction.MastodonBoost.id == menuItemId -> SocialActionType.MASTODON_BOOST
            else -> null
        }

        if (actionType != null) {
            onActionClick.invoke(actionType)
        }

        // The toolbar is redrawn on the launcher's current session; if that session is null, no
        // redraw happens. The same REQUEST_CODE means the existing broadcast intent is updated.
        CustomTabsLauncher.session?.setSecondaryToolbarViews(
            buildRemoteViews(context, coreActionStates),
            coreActionIds,
            createReceiverIntent(context),
        )
    }
}
