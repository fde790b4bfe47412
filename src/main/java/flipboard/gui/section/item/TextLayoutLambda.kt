/*
 * Handles each text layout result by either stepping down a shared text size or setting a shared
 * flag.
 */
package flipboard.gui.section.item

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

// Steps the text size down while the text overflows, until the smallest size is reached.
internal class TextLayoutLambda(
    private val textSize: MutableState<ItemSocialBar.TextSize>,
    private val isClipped: MutableState<Boolean>
) : (TextLayoutResult) -> Unit {
    override fun invoke(textLayoutResult: TextLayoutResult) {
        when {
            textLayoutResult.didOverflowHeight -> {
                val resizedTextSize = textSize.value.sizeDown
                when {
                    // If sizeDown returns the current size, no smaller step exists, so the text
                    // stays overflowing and only the flag is set.
                    textSize.value == resizedTextSize -> {
                        isClipped.value = true
                    }
                    else -> {
                        textSize.value = resizedTextSize
                    }
                }
            }
            else -> {
                // Text that fits also sets the flag, and the size stays as it is.
                isClipped.value = true
            }
        }
    }
}
