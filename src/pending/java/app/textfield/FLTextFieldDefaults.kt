package app.textfield

import a1.p1_2
import com.flipboard.ui.core.R
import e0.q_2
import e0.r1_2
import e0.t1_2
import k0.m_2
import k0.o_2
import s1.c_2

object FLTextFieldDefaults {
    /**
     * The three getters differ only in the color resource and the builder they call (colors or
     * colorsNoLineDecoration).
     */
    fun colorsTertiary(composer: m_2, changed: Int): r1_2 {
        composer.x(-1460622203)
        if (o_2.K()) {
            o_2.V(-1460622203, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsTertiary> (TextFields.kt:61)")
        }
        // changed shl 3 and 0x70 keeps only bits 1-3 of changed and moves them up one 3-bit group,
        // dropping the rest; e.g. FLTextField passes 6, so colors receives 0x30.
        val result = colors(c_2.a(R.color.text_tertiary, composer, 0), composer, changed shl 3 and 0x70)
        if (o_2.K()) {
            o_2.U()
        }
        composer.N()
        return result
    }

    fun colorsPrimaryTextField(composer: m_2, changed: Int): r1_2 {
        composer.x(-801216667)
        if (o_2.K()) {
            o_2.V(-801216667, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsPrimaryTextField> (TextFields.kt:65)")
        }
        val result = colorsNoLineDecoration(c_2.a(R.color.text_primary, composer, 0), composer, changed shl 3 and 0x70)
        if (o_2.K()) {
            o_2.U()
        }
        composer.N()
        return result
    }

    fun colorsTertiaryTextField(composer: m_2, changed: Int): r1_2 {
        composer.x(493151207)
        if (o_2.K()) {
            o_2.V(493151207, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsTertiaryTextField> (TextFields.kt:69)")
        }
        val result = colorsNoLineDecoration(c_2.a(R.color.text_tertiary, composer, 0), composer, changed shl 3 and 0x70)
        if (o_2.K()) {
            o_2.U()
        }
        composer.N()
        return result
    }

    /**
     * Builds every slot from textColor. Focused slots use it as is. Unfocused and disabled
     * variants change only its alpha. Every error slot reads R.color.brand_red.
     */
    fun colors(textColor: Long, composer: m_2, changed: Int): r1_2 {
        composer.x(-1572977651)
        if (o_2.K()) {
            o_2.V(-1572977651, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.getColors (TextFields.kt:79)")
        }
        val textFieldDefaults = t1_2.a
        val contentAlpha = q_2.a
        val contentAlphaChanged = q_2.b
        // The text color with the alpha values of the theme
        val unfocusedIndicatorColor = p1_2.q(textColor, contentAlpha.d(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        // Unfocused entries take contentAlpha.d and disabled ones take contentAlpha.b, so the two
        // states differ only by alpha on the same textColor. The trailing 14 (0b1110) leaves the
        // three 0.0f arguments at their defaults, so only alpha is set.
        val disabledIndicatorColor = p1_2.q(textColor, contentAlpha.b(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        val unfocusedLabelColor = p1_2.q(textColor, contentAlpha.d(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        val disabledLabelColor = p1_2.q(textColor, contentAlpha.b(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        val disabledPlaceholderColor = p1_2.q(textColor, contentAlpha.b(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        // Each error slot calls c_2.a on its own, so changing the error color means changing all
        // three lines.
        val errorLabelColor = c_2.a(R.color.brand_red, composer, 0)
        val errorIndicatorColor = c_2.a(R.color.brand_red, composer, 0)
        val errorCursorColor = c_2.a(R.color.brand_red, composer, 0)
        // Only bits 1-3 of changed survive this shift; e.g. 6 gives 0x30000 here and 0x30000000
        // after the shl 27 below.
        val shiftedChanged = changed shl 15 and 0x70000
        val result = textFieldDefaults.j(
            textColor, 0L, 0L, textColor, errorCursorColor, textColor, unfocusedIndicatorColor, disabledIndicatorColor,
            errorIndicatorColor, 0L, 0L, 0L, 0L, 0L, 0L, textColor, unfocusedLabelColor, disabledLabelColor,
            errorLabelColor, textColor, disabledPlaceholderColor, composer,
            (changed and 0xe) or (changed shl 9 and 0x1c00) or shiftedChanged,
            shiftedChanged or (changed shl 27 and 0x70000000), 48, 32262
        )
        if (o_2.K()) {
            o_2.U()
        }
        composer.N()
        return result
    }

    /**
     * Unlike colors(), the background and all three indicator slots take colorCompanion.f(), so
     * textColor reaches only the text, label and placeholder entries. Only the label and
     * placeholder entries vary alpha.
     */
    fun colorsNoLineDecoration(textColor: Long, composer: m_2, changed: Int): r1_2 {
        composer.x(447673448)
        if (o_2.K()) {
            o_2.V(447673448, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.getColorsNoLineDecoration (TextFields.kt:98)")
        }
        val textFieldDefaults = t1_2.a
        val colorCompanion = p1_2.b
        val backgroundColor = colorCompanion.f()
        val contentAlpha = q_2.a
        val contentAlphaChanged = q_2.b
        val unfocusedLabelColor = p1_2.q(textColor, contentAlpha.d(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        val disabledLabelColor = p1_2.q(textColor, contentAlpha.b(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        val disabledPlaceholderColor = p1_2.q(textColor, contentAlpha.b(composer, contentAlphaChanged), 0.0f, 0.0f, 0.0f, 14, null)
        val errorLabelColor = c_2.a(R.color.brand_red, composer, 0)
        val result = textFieldDefaults.m(
            textColor, 0L, backgroundColor, textColor, c_2.a(R.color.brand_red, composer, 0), colorCompanion.f(),
            colorCompanion.f(), colorCompanion.f(), 0L, 0L, 0L, 0L, 0L, 0L, 0L, textColor, unfocusedLabelColor,
            disabledLabelColor, errorLabelColor, textColor, disabledPlaceholderColor, composer,
            (changed and 0xe) or 0xdb0180 or (changed shl 9 and 0x1c00),
            (changed shl 15 and 0x70000) or (changed shl 27 and 0x70000000), 48, 32514
        )
        if (o_2.K()) {
            o_2.U()
        }
        composer.N()
        return result
    }
}
