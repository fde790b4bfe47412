/*
 * Supplies row content for the processing state. The title and description come from string
 * resources and go, with onClick, to showProcessingItemLoading, which the flip-loading row also
 * uses.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun ProcessingStateRowContent(
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    val title = stringResource(R.string.flip_compose_loading_state_processing_title)
    val description = stringResource(R.string.flip_compose_loading_state_processing_description)
    showProcessingItemLoading(title, description, onClick)
}
