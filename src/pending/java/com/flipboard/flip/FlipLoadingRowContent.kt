/*
 * Supplies row content for the flip-loading state. It reads this state's title and description
 * from string resources and passes them, with onClick, to showProcessingItemLoading, which the
 * processing state also uses.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun FlipLoadingRowContent(
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    val title = stringResource(R.string.flip_compose_loading_state_flip_title)
    val description = stringResource(R.string.flip_compose_loading_state_flip_description)
    showProcessingItemLoading(title, description, onClick)
}
