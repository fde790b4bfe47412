/*
 * Defines the app's typography as shared constants. Two FontFamily values map weights to bundled
 * font resources, and nested objects group immutable TextStyle values built on them by role. Each
 * style fixes family, size and weight, and usually line height, in sp, so text scales with the
 * user's font size setting. Kotlin initializes the outer object and each nested object on first
 * access, and every style reads faktFonts or tiemposFonts from the outer object.
 */
package app.ui.textview

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp
import com.flipboard.ui.core.R

/**
 * Font families and text style tokens.
 *
 * Organization:
 * - Font families are defined first (base typefaces)
 * - Text styles are organized by category (Display, Headline, Label, etc.)
 */
object FontFamilies {
    // Fakt (base family)
    val faktFonts = FontFamily(
        Font(R.font.fakt_flipboard_normal, FontWeight.Normal),
        Font(R.font.fakt_flipboard_con_bold, FontWeight.Bold),
        Font(R.font.fakt_flipboard_con_black, FontWeight.Black),
        Font(R.font.fakt_flipboard_light, FontWeight.Light),
        Font(R.font.fakt_flipboard_medium, FontWeight.Medium),
        Font(R.font.fakt_flipboard_semi_bold, FontWeight.SemiBold),
        Font(R.font.fakt_flipboard_semi_condensed_medium, FontWeight.W500),
    )

    // Tiempos (editorial serif)
    val tiemposFonts = FontFamily(
        Font(R.font.tiempos_text_medium, FontWeight.Medium),
        Font(R.font.tiempos_text_semibold, FontWeight.SemiBold),
    )

    /** The app's base family. */
    val defaultFamily: FontFamily get() = faktFonts

    /** Text styles using Fakt */
    object TextStyles {
        /**
         * Smallest style here: 10sp text on a 12sp line is a 1.2 line-height ratio, leaving 2sp
         * between wrapped lines.
         */
        val caption: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 12.sp,
        )

        /**
         * Same Medium weight as caption but 2sp larger; 12sp on 16sp gives about 1.33 line
         * spacing, looser than caption's 1.2.
         */
        val body: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 16.sp,
        )

        /**
         * Only 1sp larger than body yet keeps the same 16sp line height, so lines sit closer: 13
         * over 16 is a ratio of about 1.23.
         */
        val subtitle: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 16.sp,
        )

        /**
         * headline, subheadline and title share 14sp on a 20sp line and differ only in weight
         * (Normal, Light and Medium), each resolved against a matching face in faktFonts.
         */
        val headline: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
        )

        val subheadline: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Light,
            lineHeight = 20.sp,
        )

        val title: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )

        /**
         * Negative letter spacing of 0.1sp narrows the gap after each glyph; across 20 characters
         * at 16sp that removes about 2sp in total.
         */
        val labelSpaced: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp,
        )

        /**
         * Holds the same field values as labelSpaced, but it is a separate TextStyle instance, so
         * editing one leaves the other unchanged.
         */
        val labelBold: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp,
        )

        /**
         * Light weight at 16sp; faktFonts has a Light face, so this weight is matched directly.
         */
        val labelLight: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Light,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp,
        )
    }

    /** Headline styles using Fakt */
    object HeadlineStyles {
        /**
         * SemiBold at 12sp makes this the smallest heading; faktFonts supplies a SemiBold face for
         * it.
         */
        val heading: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
        )

        /**
         * Private, so only code inside HeadlineStyles can read it; its values match
         * LabelStyles.label.
         */
        private val headingTight: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp,
        )
    }

    /** Label styles using Fakt */
    object LabelStyles {
        val label: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp,
        )
    }

    /** Title styles using Fakt */
    object TitleStyles {
        /**
         * Black weight with a 28sp line on 24sp text leaves only 4sp of leading, a ratio of about
         * 1.17.
         */
        val primary: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 28.sp,
        )

        private val secondary: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 32.sp,
        )

        /**
         * 30sp text keeps the same 32sp line height as secondary, so wrapped lines are only 2sp
         * apart.
         */
        val tertiary: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 32.sp,
        )
    }

    /** Uppercase styles using Tiempos and Fakt */
    object UppercaseStyles {
        // Tiempos styles
        val uppercaseSmall: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).sp,
        )

        @Suppress("unused")
        val uppercaseMedium: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).sp,
        )

        // Fakt styles
        private val kicker: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 24.sp,
            letterSpacing = (-0.3).sp,
        )

        /**
         * kicker and kickerLarge keep -0.3sp letter spacing while growing from 18sp to 24sp, so
         * the tightening shrinks relative to size: about 1.7 percent versus 1.25 percent of the
         * font size.
         */
        private val kickerLarge: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 28.sp,
            letterSpacing = (-0.3).sp,
        )

        // Tiempos meta styles
        private val meta: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            letterSpacing = (-0.3).sp,
        )

        /**
         * SemiBold matches the semibold resource in tiemposFonts exactly; 24sp on 28sp repeats the
         * spacing of kickerLarge.
         */
        @Suppress("unused")
        val metaLarge: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
            letterSpacing = (-0.3).sp,
        )
    }

    /** Section styles using Fakt */
    object SectionStyles {
        /**
         * sectionSmall and sectionMedium share a 20sp line height, so stepping from 14sp to 16sp
         * cuts the space between lines from 6sp to 4sp.
         */
        val sectionSmall: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 20.sp,
        )

        val sectionMedium: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 20.sp,
        )

        @Suppress("unused")
        val sectionLarge: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 24.sp,
        )

        /**
         * Setting fontStyle to Normal explicitly picks the upright face; the other styles leave it
         * unset, so a merged style or the default decides.
         */
        @Suppress("unused")
        val sectionHeader: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 24.sp,
            fontStyle = FontStyle.Normal,
            fontWeight = FontWeight.Black,
            lineHeight = 28.sp,
        )

        private val sectionXLarge: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 28.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 32.sp,
        )
    }

    /** Overline styles using Fakt */
    object OverlineStyles {
        /**
         * Positive 0.4sp letter spacing widens glyph gaps, unlike the negative tightening used
         * elsewhere; at 12sp it adds about 3 percent of the font size per glyph.
         */
        @Suppress("unused")
        val overline: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 14.sp,
            letterSpacing = 0.4.sp,
        )
    }

    /** Display styles using Fakt and Tiempos */
    object DisplayStyles {
        // Fakt styles
        private val displaySmall: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
        )

        /**
         * The Fakt display styles set no lineHeight, so line spacing comes from the font's own
         * metrics or from a style merged in later.
         */
        private val displayMedium: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )

        private val displayCompact: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )

        // Tiempos styles
        val displayLarge: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = TextUnit(22f, TextUnitType.Sp),
        )

        /**
         * TextUnit(32f, TextUnitType.Sp) is the same value as 32.sp; 20sp on 32sp gives a 1.6
         * ratio, the loosest spacing in this object.
         */
        val displayXLarge: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = TextUnit(32f, TextUnitType.Sp),
        )

        /**
         * A 48sp line on 32sp text is a 1.5 ratio, leaving 16sp between wrapped lines.
         */
        val displayHuge: TextStyle = TextStyle(
            fontFamily = tiemposFonts,
            fontSize = 32.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = TextUnit(48f, TextUnitType.Sp),
        )
    }

    /** Button styles using Fakt */
    object ButtonStyles {
        /**
         * Letter spacing is given in sp, so it scales with the font size setting along with the
         * text.
         */
        val buttonLarge: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            letterSpacing = (-0.1).sp,
        )

        @Suppress("unused")
        val buttonSmall: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp,
            letterSpacing = 0.4.sp,
        )

        @Suppress("unused")
        val buttonMedium: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            letterSpacing = (-0.1).sp,
        )

        /**
         * Shares size, line height and tracking with LabelStyles.label but uses SemiBold instead
         * of Normal weight.
         */
        val buttonCompact: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
            letterSpacing = (-0.1).sp,
        )
    }
    /** Headers of lists and sections (the feed builder's source groups). */
    object Headers {
        /**
         * Bold at 16sp maps to the bold resource in faktFonts.
         */
        val headerLarge: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
        )

        /**
         * SemiBold 14sp on an 18sp line leaves 4sp of leading, a ratio of about 1.29.
         */
        val headerSmall: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
    }

    /** Running text. */
    object Body {
        /**
         * Same size, weight and line height as TextStyles.headline.
         */
        val bodyLarge: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 20.sp,
        )

        /**
         * Normal-weight counterpart of TextStyles.body, which uses Medium at the same 12sp on
         * 16sp.
         */
        val bodySmall: TextStyle = TextStyle(
            fontFamily = faktFonts,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 16.sp,
        )
    }
}
