/*
 * Renders an ExistingStatus through showExistingStatus. The cast inside the lambda throws
 * ClassCastException if item holds any other type.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.flipboard.flip.FlipContentItem.ExistingStatus

internal fun ItemRowLinkContent(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    showExistingStatus(item as ExistingStatus, onClick)
}
