/*
 * Wraps ItemRowImageContent in showItemRow as a lazy-list item, so item must pass that function's
 * SelectedWebsite cast.
 */
package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ImageItemSection(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    showItemRow(
        ItemRowImageContent(
            item,
            onClick
        )
    )
}
