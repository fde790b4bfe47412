package app.ui.textview

import androidx.compose.ui.text.TextStyle

/**
 * Text styles named by the place that uses them; each is one of the Fakt tokens of
 * [FontFamilies.TextStyles].
 */
object TextStyles {
    /** The "Loading" line at the foot of a comment sheet. */
    object LoadingLabel {
        fun style(): TextStyle = FontFamilies.TextStyles.subtitle
    }

    /** The invitation to write the first comment, shown when an item has none yet. */
    object ReplyHint {
        fun style(): TextStyle = FontFamilies.TextStyles.headline
    }
    /** Labels of the feed builder's rows and fields. */
    object Label {
        val regular: TextStyle get() = FontFamilies.LabelStyles.label
        val labelBold: TextStyle get() = FontFamilies.TextStyles.labelBold
    }

    /** Titles of screens and of the people named on them. */
    object Title {
        val regular: TextStyle get() = FontFamilies.Headers.headerLarge
        val small: TextStyle get() = FontFamilies.Headers.headerSmall
    }

    /** Running text. */
    object Body {
        val regular: TextStyle get() = FontFamilies.Body.bodyLarge
        val small: TextStyle get() = FontFamilies.Body.bodySmall
    }
}
