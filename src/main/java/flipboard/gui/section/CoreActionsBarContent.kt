/*
 * Draws an item's core actions as a Compose row. The bar picks the like and share specs by the
 * style in CoreActionStates, then pairs each spec with its matching ActionState in one button.
 * Each button reads its state's visibility, enablement, selection and count, so a change to those
 * Compose states redraws the parts that read them. A tap passes the spec's action type and false
 * to the bar's optional callback.
 */
package flipboard.gui.section

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An item's core actions in a row (like, comment, flip, and share or its Mastodon or other
 * service's form), each shown as [actionsState] says with its count; a tap hands the action to
 * [onClick]. Icons are white over a dark background, grey otherwise; a liked heart is red.
 */
@Composable
fun CoreActionsBar(
    actionsState: CoreActionStates,
    centerAllActions: Boolean,
    backgroundAlwaysDark: Boolean,
    onClick: ((SocialActionType, Boolean) -> Unit)?,
) {
    val tint = if (backgroundAlwaysDark) Color.White else Color.Gray
    val style = actionsState.coreActionsConfiguration
    // Only the Mastodon style swaps the like spec, for one with no selected icon, so a Mastodon
    // like is never drawn as a filled red heart.
    val likeSpec = if (style == CoreActionsStyle.MASTODON) CoreActionSpecs.mastodonLikeSpec else CoreActionSpecs.likeSpec
    // This when has no else branch, so a new CoreActionsStyle will not compile until it is given a
    // share spec here.
    val shareSpec = when (style) {
        CoreActionsStyle.MASTODON -> CoreActionSpecs.mastodonShareSpec
        CoreActionsStyle.EXTERNAL -> CoreActionSpecs.externalShareSpec
        CoreActionsStyle.FLIPBOARD -> CoreActionSpecs.shareSpec
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (centerAllActions) Arrangement.SpaceEvenly else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreActionButton(likeSpec, actionsState.like, tint, onClick)
        CoreActionButton(CoreActionSpecs.commentSpec, actionsState.comment, tint, onClick)
        CoreActionButton(CoreActionSpecs.flipSpec, actionsState.flip, tint, onClick)
        CoreActionButton(shareSpec, actionsState.share, tint, onClick)
    }
}

@Composable
private fun CoreActionButton(
    spec: CoreActionSpec,
    state: CoreActionStates.ActionState,
    tint: Color,
    onClick: ((SocialActionType, Boolean) -> Unit)?,
) {
    // A hidden action takes no space in the row.
    if (!state.isVisible) return
    Row(
        modifier = Modifier
            .clickable(enabled = state.isEnabled) { onClick?.invoke(spec.actionType, false) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected state shows only where the spec has a selected icon; otherwise it is drawn
        // like an unselected one, with the bar's tint.
        val selected = state.isSelected && spec.hasSelectedIcon
        Icon(
            painter = painterResource(if (selected) spec.selectedIconRes else spec.iconRes),
            contentDescription = spec.actionType.name.lowercase(),
            tint = if (selected) Color(0xFFF52828) else tint,
        )
        // With INVISIBLE_IF_ZERO, a count of 0 draws no text, so 0 likes shows a bare heart and 3
        // shows "3"; ALWAYS also draws "0".
        if (spec.countVisibility != ActionIconState.CountVisibility.INVISIBLE_IF_ZERO || state.count != 0) {
            Text(state.count.toString(), color = tint, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
        }
    }
}
