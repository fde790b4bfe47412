/*
 * Holds fixed composable lambdas for menu items and alert texts; as vals of an object each is
 * built once, and the same instance is reused wherever it is passed.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import theme.AppTheme

object StatusItemComposableSingletons {
    /**
     * Each RowScope item shows one string resource in the menu item text style and must be called
     * inside a row scope.
     */
    val hideConfirmItem: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.hide_confirm_button), style = AppTheme.TextStyles.menuItem())
    }

    val blockConfirmItem: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.block_user_confirm_button), style = AppTheme.TextStyles.menuItem())
    }

    val flagInappropriateItem: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.flag_inappropriate), style = AppTheme.TextStyles.menuItem())
    }

    val copyButtonItem: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.copy_button), style = AppTheme.TextStyles.menuItem())
    }

    val moreButtonItem: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.more_button), style = AppTheme.TextStyles.menuItem())
    }

    /**
     * These plain lambdas show one string resource with no explicit style and need no row scope.
     */
    val areYouSureLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.are_you_sure))
    }

    val reportAlertLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.report_author_alert_message))
    }

    val blockAlertLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.block_user_alert_message))
    }

    val muteAlertLambda: @Composable () -> Unit = {
        Text(text = stringResource(R.string.show_less_mute_user))
    }
}
