/*
 * Renders a SelectedWebsite through showSelectedWebsite. Any other FlipContentItem makes the cast
 * throw ClassCastException when the row composes.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.flipboard.flip.FlipContentItem.SelectedWebsite

internal fun ItemRowImageContent(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    showSelectedWebsite(item as SelectedWebsite, onClick)
}
