package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The state of an item's core actions (like, comment, flip, share) and the style they are shown in.
 */
class CoreActionStates {
    /**
     * One action: its count and whether it is selected (liked), enabled and shown. Compose state,
     * so that a bar showing it (CoreActionsBar) draws each change.
     */
    class ActionState {
        var count: Int by mutableIntStateOf(0)
        var isSelected: Boolean by mutableStateOf(false)
        var isEnabled: Boolean by mutableStateOf(true)
        var isVisible: Boolean by mutableStateOf(true)
    }

    var coreActionsConfiguration: CoreActionsStyle by mutableStateOf(CoreActionsStyle.FLIPBOARD)
    val like = ActionState()
    val comment = ActionState()
    val flip = ActionState()
    val share = ActionState()
    /** Opening the item's own address (shown for items whose address may be shared). */
    val link = ActionState()
}

/** Which set of actions an item gets: Flipboard's own, a Mastodon post's, or another service's. */
enum class CoreActionsStyle {
    FLIPBOARD, MASTODON, EXTERNAL;

    companion object {
        /** "flipboard" gives FLIPBOARD, "mastodon" MASTODON, any other service EXTERNAL. */
        fun fromDomainName(domainName: String): CoreActionsStyle = when (domainName) {
            "flipboard" -> FLIPBOARD
            "mastodon" -> MASTODON
            else -> EXTERNAL
        }
    }
}

/** How an action's icon shows its count. */
object ActionIconState {
    enum class CountVisibility { ALWAYS, INVISIBLE_IF_ZERO }
}

/** What one action shows: its icon, the icon when selected (0 for none), how its count shows and what it does. */
class CoreActionSpec(
    val iconRes: Int,
    val selectedIconRes: Int,
    val countVisibility: ActionIconState.CountVisibility,
    val actionType: SocialActionType,
) {
    val hasSelectedIcon: Boolean get() = selectedIconRes != 0
}

/** The core actions' specs. */
object CoreActionSpecs {
    private val zeroHidden = ActionIconState.CountVisibility.INVISIBLE_IF_ZERO
    val likeSpec = CoreActionSpec(flipboard.core.R.drawable.ic_blnc_heart, flipboard.core.R.drawable.ic_blnc_heart_filled, zeroHidden, SocialActionType.LIKE)
    val mastodonLikeSpec = CoreActionSpec(flipboard.core.R.drawable.ic_blnc_heart, 0, zeroHidden, SocialActionType.LIKE)
    val commentSpec = CoreActionSpec(flipboard.core.R.drawable.ic_blnc_comment, 0, zeroHidden, SocialActionType.COMMENT)
    val flipSpec = CoreActionSpec(flipboard.core.R.drawable.ic_blnc_flip, 0, zeroHidden, SocialActionType.FLIP)
    val shareSpec = CoreActionSpec(flipboard.core.R.drawable.ic_blnc_share, 0, zeroHidden, SocialActionType.SHARE)
    val mastodonShareSpec = CoreActionSpec(flipboard.core.R.drawable.ic_boost_thin, 0, zeroHidden, SocialActionType.MASTODON_BOOST)
    val externalShareSpec = CoreActionSpec(flipboard.core.R.drawable.ic_boost_thin, 0, zeroHidden, SocialActionType.EXTERNAL_REPOST)
}

/** How long an item of the section [sectionId] was on screen, in milliseconds (0 when unknown). */
class ItemViewDuration(val sectionId: String, val duration: Long)
