/*
 * Holds composable lambdas for a search title and search icon, a following or recommended switch,
 * and an RSS link placeholder. Each one can be passed wherever a no-argument composable slot is
 * expected. The title text and the icon's content description use the same string resource.
 */
package app.customfeed.ui

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import app.ui.textview.FontFamilies

internal object ViewsComposables {

    /**
     * Only size and line height are set, so font and color come from Text's defaults.
     */
    internal val searchTitleComposable: @Composable () -> Unit = {
        Text(
            text = stringResource(flipboard.core.R.string.add_more_search_title),
            style = TextStyle(
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        )
    }

    internal val searchIconComposable: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = stringResource(flipboard.core.R.string.add_more_search_title),
            tint = colorResource(com.flipboard.ui.core.R.color.text_primary)
        )
    }

    /**
     * Always passes true and discards change events, so a tap here never changes the value the
     * switch is given.
     */
    internal val callbackComposable: @Composable () -> Unit = {
        followingOrRecommendedTextSwitch(
            followingMode = true,
            onFollowingModeChanged = {}
        )
    }

    // Placeholder text for the RSS link input
    internal val rssLinkComposable: @Composable () -> Unit = {
        Text(
            text = "enter RSS link here",
            style = FontFamilies.TextStyles.title,
            color = colorResource(com.flipboard.ui.core.R.color.text_secondary)
        )
    }

}
