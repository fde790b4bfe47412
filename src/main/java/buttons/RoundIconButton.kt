/*
 * Builds a circular icon button from a Box that is sized, clipped, filled and made clickable, with
 * the icon centred in it.
 */
package buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** A round button of [size] showing [imageVector] in [tint] over [backgroundColor]; a tap calls [onClick]. */
@Composable
fun RoundIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    backgroundColor: Color,
    size: Dp,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so any padding it adds sits outside the circle. Clipping
    // before background makes the fill round.
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(backgroundColor).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // With a null content description the icon gives screen readers no label.
        Icon(imageVector = imageVector, contentDescription = null, tint = tint)
    }
}
