/*
 * Supplies row content for a failed web fetch, shown through showProcessingItemError with the same
 * error title as the generic error row.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.flipboard.flip.FlipContentItem.FetchingError
import flipboard.core.R

/**
 * The item must be a FetchingError, because its url fills the placeholder in the description
 * format string. Any other type makes the cast throw ClassCastException when the row composes.
 */
internal fun WebErrorRowContent(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    val title = stringResource(R.string.flip_compose_loading_state_error_title)
    val description = stringResource(
        R.string.flip_compose_loading_state_error_web_description_format,
        (item as FetchingError).url
    )

    showProcessingItemError(title, description, onClick)
}
