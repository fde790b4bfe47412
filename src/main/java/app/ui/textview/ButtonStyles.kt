package app.ui.textview

import androidx.compose.ui.text.TextStyle

/** Text of buttons and of the prompts that go with them. */
object ButtonStyles {
    fun primary(): TextStyle = FontFamilies.TextStyles.title

    fun secondary(): TextStyle = FontFamilies.TextStyles.subtitle
}

/** Titles of sections of a screen. */
object SectionStyles {
    fun title(): TextStyle = FontFamilies.SectionStyles.sectionMedium
}
