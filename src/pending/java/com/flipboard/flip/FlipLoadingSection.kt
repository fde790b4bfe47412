/*
 * Turns the flip-loading row content into a lazy-list item through showItemRow and forwards
 * onClick.
 */
package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun FlipLoadingSection(
    onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    showItemRow(
        FlipLoadingRowContent(
            onClick
        )
    )
}
