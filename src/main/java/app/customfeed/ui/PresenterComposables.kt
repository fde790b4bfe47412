/*
 * Holds one composable lambda that shows the are_you_sure string resource as plain text.
 */
package app.customfeed.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object PresenterComposables {

    internal val presenterComposable: @Composable () -> Unit = {
        Text(stringResource(flipboard.core.R.string.are_you_sure))
    }

}
