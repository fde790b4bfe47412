package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import app.ui.textview.FontFamilies

/**
 * The app's Compose theme: Material 3 with the brand colours, light or dark as the system is.
 * `AppTheme { ... }` wraps a screen's content.
 */
object AppTheme {
    @Composable
    operator fun invoke(content: @Composable () -> Unit) {
        val primary = colorResource(com.flipboard.ui.core.R.color.brand_red)
        val colors = if (isSystemInDarkTheme()) darkColorScheme(primary = primary) else lightColorScheme(primary = primary)
        MaterialTheme(colorScheme = colors, content = content)
    }

    /** The card texts: running text, names and small lines (as the status card of notes uses them). */
    object Typography {
        val body: TextStyle get() = FontFamilies.Body.bodyLarge
        val title: TextStyle get() = FontFamilies.TextStyles.title
        val label: TextStyle get() = FontFamilies.LabelStyles.label
    }

    /** The texts of menus. */
    object TextStyles {
        @Composable
        fun menuItem(): TextStyle = FontFamilies.TextStyles.headline
    }
}
