/*
 * Routes user actions on feed items to the sharing, social and section helpers, passing along
 * values from an ActionContext and an action-specific info object. Each action method first checks
 * which sealed variant the info object is. Most methods also require context.section to be
 * non-null, and silently do nothing when a check fails. createActionHandler wraps these methods in
 * one callback keyed by ActionType and an active flag. That callback pulls fresh context and info
 * from supplier lambdas on every call. The class keeps no state of its own.
 */
package flipboard.gui.section

import android.content.Context
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.ValidSectionLink
import core.R
import app.util2.observeOnMain
import app.util2.subscribeOnIo
import flipboard.service.FlipboardManager
import flipboard.util.SocialHelper
import app.rx.LoggingDisposableObserver as SimpleObserver
import social.SocialActions

class FeedActionsViewModel : ViewModel() {
    fun openSectionLink(context: Context, link: ValidSectionLink, navFrom: String) {
        SectionLauncher.fromLink(link).open(context, navFrom)
    }

    /**
     * Acts only on the Item and Link variants, and any other ShareInfo is ignored. Item passes
     * context.section even when it is null, along with layoutType and sourceItem. Link passes
     * neither of these.
     */
    fun performShare(context: ActionContext, info: ShareInfo) {
        if (info is ShareInfo.Item) {
            SocialHelper.shareItem(
                context.activity,
                info.item,
                context.section,
                context.navFrom,
                context.origin,
                info.position,
                info.layoutType,
                context.sourceItem
            )
        } else if (info is ShareInfo.Link) {
            SocialHelper.shareLink(context.activity, info.link, context.navFrom, context.origin, info.position)
        }
    }

    fun flipItem(context: ActionContext, info: SocialInfo) {
        // No flip happens unless the info is Enabled and a section is present.
        if (info is SocialInfo.Enabled && context.section != null) {
            SocialActions.flip(
                context.activity,
                context.section,
                info.item,
                context.navFrom,
                info.position,
                context.origin,
            )
        }
    }

    fun likeItem(context: ActionContext, info: SocialInfo) {
        if (info is SocialInfo.Enabled && context.section != null) {
            SocialActions.like(
                context.activity,
                context.section,
                info.item,
                context.navFrom,
                info.position,
                context.origin
            )
        }
    }

    fun addItemToSection(context: ActionContext, info: AddToSectionInfo) {
        if (info is AddToSectionInfo.Enabled) {
            // Adds nothing when section is null. Both the current section (as it) and
            // context.sourceSection are passed, so the helper receives two section values.
            context.section?.let {
                SectionItemActions.addToSection(
                    context.activity,
                    info.item,
                    info.sectionLink,
                    it,
                    info.position,
                    info.layoutType,
                    info.title,
                    info.imageUrl,
                    info.description,
                    info.isPromoted,
                    context.sourceSection,
                    context.sourceItem,
                    context.origin
                )
            }
        }
    }

    /**
     * Despite its name, this calls SocialHelper.toggleLike. The handler below routes here when
     * LIKE arrives with isActive false.
     */
    fun unlikeItem(context: ActionContext, info: LikeInfo) {
        if (info is LikeInfo.Enabled && context.section != null) {
            SocialHelper.toggleLike(
                context.activity,
                context.section,
                info.item,
                context.navFrom,
                info.position,
                context.sourceItem,
                context.origin
            )
        }
    }

    /**
     * Unlike flipItem, this does not require a section. The Item and InSection branches pass
     * context.section even when it is null, while Link uses no section at all.
     */
    fun openFlipItem(context: ActionContext, info: FlipInfo) {
        if (info is FlipInfo.Item) {
            SocialHelper.flipItem(
                context.activity,
                info.title,
                context.section,
                info.item,
                context.navFrom,
                info.position,
                info.layoutType,
                info.description,
                sourceItem = context.sourceItem,
                origin = context.origin,
            )
        } else if (info is FlipInfo.Link) {
            SocialHelper.flipLink(
                context.activity,
                info.link,
                context.navFrom,
                info.description
            )
        } else if (info is FlipInfo.InSection) {
            SocialHelper.flipSectionItem(
                context.activity,
                info.item,
                context.section,
                context.navFrom
            )
        }
    }

    /**
     * Forwards the item's current comment and like counts along with the item.
     */
    fun commentItem(context: ActionContext, info: SocialInfo) {
        if (info is SocialInfo.Enabled && context.section != null) {
            SocialActions.comment(
                context.activity,
                context.section,
                info.item,
                context.navFrom,
                info.commentCount,
                info.likeCount,
                info.position,
                context.origin
            )
        }
    }

    fun boostToMastodon(context: ActionContext, info: MastodonBoostInfo) {
        // Boosts the attributed flip item when one exists, and otherwise the item itself. Its
        // social activity id is what the share API receives.
        val itemToBoost = info.item.getFlipAttributionItem() ?: info.item
        // The request runs on the IO scheduler and is observed on main, so the snackbar in
        // doOnComplete touches the UI on the main thread. It shows only on completion, not on
        // error.
        FlipboardManager.instance.apiClient.api.share(itemToBoost.getSocialActivityId())
            .subscribeOnIo().observeOnMain().doOnComplete {
                showSnackbar(context)
            }.subscribe(SimpleObserver())
    }

    /**
     * Creates an action handler function.
     */
    fun createActionHandler(
        provideContext: () -> ActionContext,
        provideLikeInfo: () -> LikeInfo,
        provideCommentInfo: () -> SocialInfo,
        provideFlipInfo: () -> FlipInfo,
        provideShareInfo: () -> ShareInfo,
        provideMastodonBoostInfo: () -> MastodonBoostInfo
    ): (ActionType, Boolean) -> Unit {
        // Suppliers are called only inside the chosen branch, so each invocation reads current
        // values. For example, (LIKE, true) calls likeItem(provideContext(),
        // provideCommentInfo()), while (LIKE, false) calls unlikeItem with provideLikeInfo().
        return fun (actionType, isActive) {
            when (actionType) {
                ActionType.LIKE -> {
                    if (isActive) {
                        likeItem(
                            provideContext(),
                            provideCommentInfo()
                        )
                    } else {
                        unlikeItem(
                            provideContext(),
                            provideLikeInfo()
                        )
                    }
                }

                ActionType.COMMENT -> {
                    commentItem(
                        provideContext(),
                        provideCommentInfo()
                    )
                }

                // With isActive true, the comment supplier's SocialInfo goes to flipItem.
                // Otherwise, provideFlipInfo feeds openFlipItem.
                ActionType.FLIP -> {
                    if (isActive) {
                        flipItem(
                            provideContext(),
                            provideCommentInfo()
                        )
                    } else {
                        openFlipItem(
                            provideContext(),
                            provideFlipInfo()
                        )
                    }
                }

                // SHARE, COMMENT and MASTODON_BOOST ignore isActive entirely.
                ActionType.SHARE -> {
                    performShare(provideContext(), provideShareInfo())
                }

                ActionType.MASTODON_BOOST -> {
                    boostToMastodon(provideContext(), provideMastodonBoostInfo())
                }
                else -> {
                    // Nothing to do for other action types
                }
            }
        }
    }

    /**
     * The message comes from the activity's resources and is shown through the activity's
     * snackbarHelper.
     */
    private fun showSnackbar(context: ActionContext) {
        context.activity.snackbarHelper.show(context.activity.getString(R.string.mastodon_boost_success))
    }
}
