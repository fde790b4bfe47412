/*
 * Draws a label in upper case with the text_primary color and the SectionSmall font style.
 * UpperCaseLabelContent holds the label and passes it, with the composer and change flags, to
 * drawUpperCaseLabel.
 */
package app.customfeed.ui

import com.flipboard.ui.core.R
import e0.a2_2
import k0.m_2
import k0.o_2
import s1.c_2
import app.ui.textview.FontFamilies
import java.util.Locale

class UpperCaseLabelContent(
    private val label: String
) : Function2<m_2, Int, Unit> {
    override fun invoke(composer: m_2, changed: Int) =
        drawUpperCaseLabel(label = label, composer = composer, changed = changed)
}

private fun drawUpperCaseLabel(label: String, composer: m_2, changed: Int) {
    // Drawing is skipped, with composer.F() called instead, only when (changed and 11) equals 2
    // and composer.i() returns true. For example, changed = 6 gives 6 and 11 = 2, so it can skip,
    // while changed = 0 always draws.
    if ((changed and 11) != 2 || !composer.i()) {
        if (o_2.K()) {
            o_2.V(
                -1649208372,
                changed,
                -1,
                "com.flipboard.customFeed.FollowingOrRecommendedTextSwitch.<anonymous>.<anonymous>.<anonymous> (CustomFeedViews.kt:759)"
            )
        }
        val textPrimaryColor =
            c_2.a(R.color.text_primary, composer, 0)
        val SectionSmall = FontFamilies.SectionStyles.SectionSmall
        // Locale.ROOT makes the upper-casing independent of the device language, so "title"
        // becomes "TITLE" even under a Turkish locale.
        val text = label.uppercase(Locale.ROOT)
        a2_2.b(
            text,
            null,
            textPrimaryColor,
            0,
            null,
            null,
            null,
            0,
            null,
            null,
            0,
            0,
            false,
            0,
            0,
            null,
            SectionSmall,
            composer,
            0,
            0,
            65530
        )
        if (o_2.K()) {
            o_2.U()
        }
    } else {
        composer.F()
    }
}
