package app.textfield

import androidx.compose.material.ContentAlpha
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.flipboard.ui.core.R

object FLTextFieldDefaults {
    /**
     * The three getters differ only in the color resource and the builder they call (colors or
     * colorsNoLineDecoration).
     */
    val colorsTertiary: TextFieldColors
        @Composable get() = colors(colorResource(R.color.text_tertiary))

    val colorsPrimaryTextField: TextFieldColors
        @Composable get() = colorsNoLineDecoration(colorResource(R.color.text_primary))

    val colorsTertiaryTextField: TextFieldColors
        @Composable get() = colorsNoLineDecoration(colorResource(R.color.text_tertiary))

    /**
     * Builds every slot from textColor. Focused slots use it as is. Unfocused and disabled
     * variants change only its alpha. Every error slot reads R.color.brand_red.
     */
    @Composable
    fun colors(textColor: Color): TextFieldColors {
        // The text color with the alpha values of the theme
        val unfocusedIndicatorColor = textColor.copy(alpha = ContentAlpha.medium)
        // Unfocused entries take ContentAlpha.medium and disabled ones take ContentAlpha.disabled,
        // so the two states differ only by alpha on the same textColor.
        val disabledIndicatorColor = textColor.copy(alpha = ContentAlpha.disabled)
        val unfocusedLabelColor = textColor.copy(alpha = ContentAlpha.medium)
        val disabledLabelColor = textColor.copy(alpha = ContentAlpha.disabled)
        val disabledPlaceholderColor = textColor.copy(alpha = ContentAlpha.disabled)
        // Each error slot reads the color on its own, so changing the error color means changing
        // all three lines.
        val errorLabelColor = colorResource(R.color.brand_red)
        val errorIndicatorColor = colorResource(R.color.brand_red)
        val errorCursorColor = colorResource(R.color.brand_red)
        return TextFieldDefaults.textFieldColors(
            textColor = textColor,
            cursorColor = textColor,
            errorCursorColor = errorCursorColor,
            focusedIndicatorColor = textColor,
            unfocusedIndicatorColor = unfocusedIndicatorColor,
            disabledIndicatorColor = disabledIndicatorColor,
            errorIndicatorColor = errorIndicatorColor,
            focusedLabelColor = textColor,
            unfocusedLabelColor = unfocusedLabelColor,
            disabledLabelColor = disabledLabelColor,
            errorLabelColor = errorLabelColor,
            placeholderColor = textColor,
            disabledPlaceholderColor = disabledPlaceholderColor,
        )
    }

    /**
     * Unlike colors(), the background and all three indicator slots take Color.Transparent, so
     * textColor reaches only the text, label and placeholder entries. Only the label and
     * placeholder entries vary alpha.
     */
    @Composable
    fun colorsNoLineDecoration(textColor: Color): TextFieldColors {
        val backgroundColor = Color.Transparent
        val unfocusedLabelColor = textColor.copy(alpha = ContentAlpha.medium)
        val disabledLabelColor = textColor.copy(alpha = ContentAlpha.disabled)
        val disabledPlaceholderColor = textColor.copy(alpha = ContentAlpha.disabled)
        val errorLabelColor = colorResource(R.color.brand_red)
        return TextFieldDefaults.outlinedTextFieldColors(
            textColor = textColor,
            backgroundColor = backgroundColor,
            cursorColor = textColor,
            errorCursorColor = colorResource(R.color.brand_red),
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
            disabledBorderColor = Color.Transparent,
            focusedLabelColor = textColor,
            unfocusedLabelColor = unfocusedLabelColor,
            disabledLabelColor = disabledLabelColor,
            errorLabelColor = errorLabelColor,
            placeholderColor = textColor,
            disabledPlaceholderColor = disabledPlaceholderColor,
        )
    }
}
