package app.ui.util

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.flipboard.ui.core.R

/** Frames the content in the app's rounded outline, which marks a row as something to tap. */
fun Modifier.decorated(): Modifier = composed {
    border(1.dp, colorResource(R.color.border_stroke), RoundedCornerShape(8.dp))
}
