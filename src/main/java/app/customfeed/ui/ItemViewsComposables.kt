/*
 * Holds one composable lambda that draws a 24dp square badge filled with the brand red color, with
 * a 1dp white border and a white check icon inside. It is typed as an extension on
 * AnimatedVisibilityScope, so it can only run inside an AnimatedVisibility content block.
 */
package app.customfeed.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

internal object ItemViewsComposables {

    // Red bordered badge with an icon, shown inside an AnimatedVisibility block
    internal val itemViewsComposable: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            modifier = Modifier
                .size(24.dp)
                .background(colorResource(flipboard.core.R.color.brand_red))
                .border(BorderStroke(1.dp, Color.White))
        ) {
            // Filling the box after 4dp padding on each side leaves a 16dp check. The null content
            // description keeps screen readers from announcing it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(4.dp),
                tint = Color.White
            )
        }
    }

}
