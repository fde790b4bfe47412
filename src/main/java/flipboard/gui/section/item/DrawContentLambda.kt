package flipboard.gui.section.item

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

// Draws the content only once its text size has settled.
internal class DrawContentLambda(private val isClipped: MutableState<Boolean>) : (ContentDrawScope) -> Unit {
    override fun invoke(contentDrawScope: ContentDrawScope) {
        // Until isClipped is true nothing is drawn, which hides the oversized layouts tried along
        // the way.
        when {
            isClipped.value -> contentDrawScope.drawContent()
        }
    }
}
