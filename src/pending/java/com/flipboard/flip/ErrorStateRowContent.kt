/*
 * Supplies row content for a generic image error. It reads the error title and the image-specific
 * description from string resources and passes both, with onClick, to showProcessingItemError.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R

internal fun ErrorStateRowContent(
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    val title = stringResource(R.string.flip_compose_loading_state_error_title)
    val description = stringResource(R.string.flip_compose_loading_state_error_image_description)
    showProcessingItemError(title, description, onClick)
}
