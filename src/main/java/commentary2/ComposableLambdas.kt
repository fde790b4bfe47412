/*
 * Keeps reusable composable lambdas as fields of a singleton object, so each lambda is created
 * once and the same reference is handed out on every use. Three of them take a LazyItemScope
 * receiver and serve as lazy list item content. The others take no receiver and render one Text or
 * Icon, suited to dialog text or icon slots. There is no mutable state, and strings, colors and
 * drawables are looked up from resources each time a lambda composes.
 */
package commentary2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R
import app.ui.textview.TextStyles

// Composable lambda singletons used by the commentary presenter; each skips its content
// when the composer reports nothing has changed.
object ComposableLambdas {
    /**
     * Draws the loading label 32dp below the item's top, in the text_primary_reverse color with
     * the LoadingLabel text style.
     */
    internal val loadingItemLambda: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.loading),
                Modifier.padding(top = 32.dp),
                colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                style = TextStyles.LoadingLabel.style(),
            )
        }
    /**
     * Takes only a fixed 48dp height and no width, so it adds vertical space without drawing
     * anything.
     */
    internal val spacerItemLambda: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(48.dp))
        }
    internal val replyRowLambda: @Composable LazyItemScope.() -> Unit =
        {
            Box(Modifier.fillMaxWidth()) {
                // The surrounding Box fills the width so that Alignment.Center centers this hint
                // across the row; if the Box wrapped its content instead, centering would have no
                // visible effect.
                Text(
                    stringResource(R.string.type_your_reply_initial),
                    Modifier.padding(top = 32.dp).align(Alignment.Center),
                    colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
                    style = TextStyles.ReplyHint.style(),
                )
            }
        }
    /**
     * The tint of Color.White is applied over the drawable's own colors, so the icon renders white
     * whatever the drawable's colors are.
     */
    internal val commentIconLambda: @Composable () -> Unit =
        {
            Icon(painterResource(R.drawable.ic_blnc_comment), "", tint = Color.White)
        }

    internal val confirmDeleteLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.are_you_sure))
        }
    internal val removeCommentLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.remove_comment_alert_message))
        }
    internal val toxicTitleLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.toxic_comment_confirmation_title))
        }
    /**
     * This shows the same are_you_sure text as confirmDeleteLambda and areYouSureLambda; each
     * stands at its own place in the presenter.
     */
    internal val confirmActionLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.are_you_sure))
        }
    internal val blockUserLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.block_user_alert_message))
        }
    internal val areYouSureLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.are_you_sure))
        }
    internal val reportAuthorLambda: @Composable () -> Unit =
        {
            Text(stringResource(R.string.report_author_alert_message))
        }
}
