package textfield

import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource

/** The look of the app's text fields: no box and no underline, text and cursor in the primary text colour. */
object AppTextFieldDefaults {
    @Composable
    fun colors(): TextFieldColors = TextFieldDefaults.textFieldColors(
        textColor = colorResource(com.flipboard.ui.core.R.color.text_primary),
        backgroundColor = Color.Transparent,
        cursorColor = colorResource(com.flipboard.ui.core.R.color.text_primary),
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
    )
}
