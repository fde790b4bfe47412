package ui.avatar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import app.ui.util.ChartPalette

/**
 * A painter that draws a fallback avatar with the user's initial in a colored circle.
 *
 * Uses ChartPalette.colorForHash for consistent color generation and no Activity context.
 * This is a pure Compose solution that doesn't require any View or Activity dependencies.
 *
 * @param userDisplayName The display name of the user
 * @param size The size of the avatar in pixels
 * @param textMeasurer Text measurer for rendering the initial
 */
class FallbackAvatarPainter(
    private val userDisplayName: String,
    private val size: Float,
    private val textMeasurer: androidx.compose.ui.text.TextMeasurer
) : Painter() {

    /**
     * Reports a square of size by size pixels, matching the pixel value computed in create.
     */
    override val intrinsicSize: Size
        get() = Size(size, size)

    /**
     * String.hashCode is deterministic, so a given name always gets the same circle colour.
     * drawCircle with no radius or centre fills the largest circle centred in the draw area.
     */
    override fun DrawScope.onDraw() {
        // Draw the colored circle background
        drawCircle(color = Color(ChartPalette.colorForHash(userDisplayName.hashCode())))

        // Draw the user's initial in the center
        val char = userDisplayName.take(1).uppercase()
        // The initial is measured again on every draw. An empty name gives an empty initial, so
        // only the circle is drawn.
        val textResult = textMeasurer.measure(
            text = AnnotatedString(char),
            style = TextStyle(
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontStyle = FontStyle.Normal,
                fontFamily = FontFamily.SansSerif
            )
        )
        
        // Inside this DrawScope extension, size resolves to the draw area's Size, not the Float
        // property. For a 100px area and a 40px-wide glyph, textX is 30.
        val textX = (size.width - textResult.size.width) / 2
        val textY = (size.height - textResult.size.height) / 2
        
        drawText(
            textLayoutResult = textResult,
            topLeft = Offset(textX, textY)
        )
    }
    
    companion object {
        /**
         * Creates and remembers a FallbackAvatarPainter
         *
         * @param userDisplayName The display name of the user
         * @param size The size of the avatar in dp
         * @return The remembered FallbackAvatarPainter
         */
        @Composable
        fun create(userDisplayName: String, size: Dp): Painter {
            // Truncating to whole pixels means 40.dp at density 2.625 gives 105. Sub-pixel changes
            // then do not recreate the painter.
            val sizeInPx = with(LocalDensity.current) { size.toPx().toInt() }
            val textMeasurer = rememberTextMeasurer()
            
            // A new painter is built only when the name or the whole-pixel size changes.
            val painter by remember(userDisplayName, sizeInPx) {
                mutableStateOf(
                    FallbackAvatarPainter(
                        userDisplayName = userDisplayName,
                        size = sizeInPx.toFloat(),
                        textMeasurer = textMeasurer
                    )
                )
            }
            return painter
        }
    }
}
