/*
 * Wraps the generic error row content in showItemRow to make a lazy-list item, passing onClick
 * through unchanged.
 */
package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ErrorStateSection(
    onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    showItemRow(
        ErrorStateRowContent(
            onClick
        )
    )
}
