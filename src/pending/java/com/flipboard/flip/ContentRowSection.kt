/*
 * Wraps showUploadedImage as row content. The item must be an UploadedImage, or the cast throws
 * ClassCastException when the lambda runs.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.flipboard.flip.FlipContentItem.UploadedImage

internal fun ContentRowSection(
    item: FlipContentItem,
    onClick: () -> Unit): @Composable RowScope.() -> Unit = {
    showUploadedImage(item as UploadedImage, onClick)
}
