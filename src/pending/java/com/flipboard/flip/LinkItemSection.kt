/*
 * Wraps ItemRowLinkContent in showItemRow as a lazy-list item, so item must be an ExistingStatus
 * for the cast there to succeed.
 */
package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun LinkItemSection(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    showItemRow(
        ItemRowLinkContent(
            item,
            onClick
        )
    )
}
