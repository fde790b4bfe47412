/*
 * Wraps WebErrorRowContent in showItemRow as a lazy-list item. The item must be a FetchingError
 * for that function's cast to succeed.
 */
package com.flipboard.flip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun WebErrorSection(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    showItemRow(
        WebErrorRowContent(
            item,
            onClick
        )
    )
}
