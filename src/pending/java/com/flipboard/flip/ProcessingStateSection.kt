/*
 * Turns the processing row content into a lazy-list item through showItemRow and passes onClick
 * through unchanged.
 */
package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ProcessingStateSection(
    onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    showItemRow(
        ProcessingStateRowContent(
            onClick
        )
    )
}
