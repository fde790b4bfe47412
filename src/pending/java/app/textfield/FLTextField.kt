/*
 * Draws a text field in a vertical column, with an error line beneath it when the field is in
 * error. FLTextField first folds each argument into a 3-bit slot of dirty (the first ten
 * parameters) or dirty1 (colors, interactionSource, shape). It then either keeps the arguments as
 * given or fills in defaults, with colors falling back to FLTextFieldDefaults.colorsTertiary. The
 * resolved values go to a1_2.a along with two content lambdas for label and placeholder, and their
 * slots are repacked into that call's own flag words. Last, it hands scope.a a lambda that calls
 * FLTextField again with the resolved values.
 */
package app.textfield

import b0.y_2
import b0.z_2
import e0.a1_2
import e0.a2_2
import e0.r1_2
import e0.t0_2
import k0.e2_2
import k0.f_2
import k0.j_2
import k0.l2_2
import k0.m_2
import k0.n2_2
import k0.o_2
import k0.q3_2
import k0.w_2
import n1.i0_2
import n1.x_2
import p1.g_2
import r0.c_2
import v.e_2
import v0.h_2
import v1.n0_2

/**
 * changed and changed1 carry the caller's per-parameter flags, laid out like dirty and dirty1
 * below. defaults has one bit per parameter that may be omitted, from 1 for value up to 0x1000 for
 * shape, and a set bit means the default replaces the passed argument.
 */
fun FLTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: h_2?,
    label: String?,
    placeholder: String?,
    enabled: Boolean,
    maxLines: Int,
    singleLine: Boolean,
    supportingText: String?,
    isError: Boolean,
    colors: r1_2?,
    interactionSource: z_2?,
    shape: y_2?,
    composer: m_2,
    changed: Int,
    changed1: Int,
    defaults: Int
) {
    // dirty starts from changed and only gains bits. A slot the caller already filled (nonzero
    // under its mask) is left alone, and a defaulted slot is forced to 6 shifted into place.
    // Otherwise the slot gets 4 when the composer check on the argument returns true and 2 when it
    // returns false. For example, a defaulted label sets 0xc00, which is 6 shifted left by 9.
    var dirty = changed
    var dirty1 = changed1
    val currentComposer = composer.h(2059657034)
    // Changed flags of each parameter, unless its default value is used
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 0xe) == 0) {
        dirty = (if (currentComposer.O(value)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x70) == 0) {
        dirty = dirty or (if (currentComposer.A(onValueChange)) 32 else 16)
    }
    val modifierDefault = defaults and 4
    if (modifierDefault != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x380) == 0) {
        dirty = dirty or (if (currentComposer.O(modifier)) 256 else 128)
    }
    val labelDefault = defaults and 8
    if (labelDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0x1c00) == 0) {
        dirty = dirty or (if (currentComposer.O(label)) 2048 else 1024)
    }
    val placeholderDefault = defaults and 0x10
    if (placeholderDefault != 0) {
        dirty = dirty or 0x6000
    } else if ((changed and 0xe000) == 0) {
        dirty = dirty or (if (currentComposer.O(placeholder)) 16384 else 8192)
    }
    val enabledDefault = defaults and 0x20
    if (enabledDefault != 0) {
        dirty = dirty or 0x30000
    } else if ((changed and 0x70000) == 0) {
        // Booleans are checked through a(), Ints through c(), the function type through A() and
        // the rest through O(); the 4-or-2 rule is the same for each.
        dirty = dirty or (if (currentComposer.a(enabled)) 131072 else 65536)
    }
    val maxLinesDefault = defaults and 0x40
    if (maxLinesDefault != 0) {
        dirty = dirty or 0x180000
    } else if ((changed and 0x380000) == 0) {
        dirty = dirty or (if (currentComposer.c(maxLines)) 1048576 else 524288)
    }
    val singleLineDefault = defaults and 0x80
    if (singleLineDefault != 0) {
        dirty = dirty or 0xc00000
    } else if ((changed and 0x1c00000) == 0) {
        dirty = dirty or (if (currentComposer.a(singleLine)) 8388608 else 4194304)
    }
    val supportingTextDefault = defaults and 0x100
    if (supportingTextDefault != 0) {
        dirty = dirty or 0x6000000
    } else if ((changed and 0xe000000) == 0) {
        dirty = dirty or (if (currentComposer.O(supportingText)) 67108864 else 33554432)
    }
    val isErrorDefault = defaults and 0x200
    if (isErrorDefault != 0) {
        dirty = dirty or 0x30000000
    } else if ((changed and 0x70000000) == 0) {
        dirty = dirty or (if (currentComposer.a(isError)) 536870912 else 268435456)
    }
    if ((changed1 and 0xe) == 0) {
        // colors gets no forced 6 when its default bit 0x400 is set; its slot simply becomes 2,
        // and the default value itself is read from FLTextFieldDefaults.colorsTertiary only in the
        // default-filling branch.
        dirty1 = changed1 or (if ((defaults and 0x400) == 0 && currentComposer.O(colors)) 4 else 2)
    }
    val interactionSourceDefault = defaults and 0x800
    if (interactionSourceDefault != 0) {
        dirty1 = dirty1 or 0x30
    } else if ((changed1 and 0x70) == 0) {
        dirty1 = dirty1 or (if (currentComposer.O(interactionSource)) 32 else 16)
    }
    val shapeDefault = defaults and 0x1000
    if (shapeDefault != 0) {
        dirty1 = dirty1 or 0x180
    } else if ((changed1 and 0x380) == 0) {
        dirty1 = dirty1 or (if (currentComposer.O(shape)) 256 else 128)
    }
    val modifierValue: h_2?
    val labelValue: String?
    val placeholderValue: String?
    val enabledValue: Boolean
    val maxLinesValue: Int
    val singleLineValue: Boolean
    val supportingTextValue: String?
    val isErrorValue: Boolean
    val colorsValue: r1_2?
    val interactionSourceValue: z_2?
    val shapeValue: y_2?
    if ((dirty and 0x5b6db6db) == 306783378 && (dirty1 and 0x2db) == 146 && currentComposer.i()) {
        currentComposer.F()
        modifierValue = modifier
        labelValue = label
        placeholderValue = placeholder
        enabledValue = enabled
        maxLinesValue = maxLines
        singleLineValue = singleLine
        supportingTextValue = supportingText
        isErrorValue = isError
        colorsValue = colors
        interactionSourceValue = interactionSource
        shapeValue = shape
    } else {
        currentComposer.B()
        // Bit 0 of changed is set by the lambda handed to scope.a, which already passes resolved
        // values together with the caller's original defaults bits. When that bit is set and I()
        // is false, the values are kept as given instead of being replaced by defaults again.
        if ((changed and 1) != 0 && !currentComposer.I()) {
            currentComposer.F()
            // Clears the colors slot whenever colors was defaulted, the same as the
            // default-filling branch does.
            if ((defaults and 0x400) != 0) {
                dirty1 = dirty1 and 0xe.inv()
            }
            modifierValue = modifier
            labelValue = label
            placeholderValue = placeholder
            enabledValue = enabled
            maxLinesValue = maxLines
            singleLineValue = singleLine
            supportingTextValue = supportingText
            isErrorValue = isError
            colorsValue = colors
            interactionSourceValue = interactionSource
            shapeValue = shape
        } else {
            // Each default is picked by its own bit in defaults. With defaults = 0x48, for
            // example, label becomes null and maxLines becomes 1 while all other arguments pass
            // through.
            modifierValue = if (modifierDefault != 0) h_2.b_5 else modifier
            labelValue = if (labelDefault != 0) null else label
            placeholderValue = if (placeholderDefault != 0) null else placeholder
            enabledValue = if (enabledDefault != 0) true else enabled
            // maxLines defaults to 1 while singleLine defaults to false; both are passed to a1_2.a
            // separately.
            maxLinesValue = if (maxLinesDefault != 0) 1 else maxLines
            singleLineValue = if (singleLineDefault != 0) false else singleLine
            supportingTextValue = if (supportingTextDefault != 0) null else supportingText
            isErrorValue = if (isErrorDefault != 0) false else isError
            if ((defaults and 0x400) != 0) {
                // Clears the three colors bits in dirty1 after reading the tertiary colors, so the
                // flag computed for the caller's colors argument is not passed on for a value that
                // replaced it.
                colorsValue = FLTextFieldDefaults.colorsTertiary(currentComposer, 6)
                dirty1 = dirty1 and 0xe.inv()
            } else {
                colorsValue = colors
            }
            // The interactionSource and shape defaults come from z_2.e.a() and y_2.g.a(), called
            // afresh each time this branch runs.
            interactionSourceValue = if (interactionSourceDefault != 0) z_2.e.a() else interactionSource
            shapeValue = if (shapeDefault != 0) y_2.g.a() else shape
        }
        currentComposer.s()
        // The V call under o_2.K() pairs with the U call under the same guard at the end of this
        // branch; each content lambda below follows the same pattern.
        if (o_2.K()) {
            o_2.V(2059657034, dirty, dirty1, "com.flipboard.ui.core.textfield.FLTextField (TextFields.kt:148)")
        }
        // Column holding the text field and the error text
        val columnChanged = dirty shr 6 and 0xe
        currentComposer.x(-483455358)
        val verticalArrangement: v.a_2.k_2 = v.a_2.a.g()
        val horizontalAlignment: v0.b_2.b_3 = v0.b_2.a.k()
        val shiftedColumnChanged = columnChanged shr 3
        val measurePolicy: i0_2 = e_2.a(
            verticalArrangement, horizontalAlignment, currentComposer,
            (shiftedColumnChanged and 0x70) or (shiftedColumnChanged and 0xe)
        )
        currentComposer.x(-1323940314)
        val compositeKeyHash = j_2.a(currentComposer, 0)
        val localMap: w_2 = currentComposer.o()
        val nodeCompanion: g_2.a_2 = g_2.C
        val factory = nodeCompanion.a()
        val materializer = x_2.a(modifierValue)
        val materializerChanged = ((columnChanged shl 3 and 0x70) shl 9 and 0x1c00) or 6
        if (currentComposer.j() !is f_2) {
            j_2.c()
        }
        currentComposer.D()
        if (currentComposer.f()) {
            currentComposer.G(factory)
        } else {
            currentComposer.p()
        }
        val updater: m_2 = q3_2.a(currentComposer)
        q3_2.b(updater, measurePolicy, nodeCompanion.c())
        q3_2.b(updater, localMap, nodeCompanion.e())
        val setCompositeKeyHash = nodeCompanion.b()
        // The composite key hash is written through the updater only when f() returns true or y()
        // differs from it.
        if (updater.f() || updater.y() != compositeKeyHash) {
            updater.q(compositeKeyHash)
            updater.J(compositeKeyHash, setCompositeKeyHash)
        }
        materializer(n2_2.a(n2_2.b(currentComposer)), currentComposer, materializerChanged shr 3 and 0x70)
        currentComposer.x(2058660585)
        val columnScope = v.h_2.a
        // Label and placeholder are passed on as content lambdas, not strings. Each skips its body
        // when (innerChanged and 0xb) equals 2 and i() holds, and draws its text only when the
        // captured value is non-null, so a null label still yields a lambda that draws nothing.
        val labelContent = c_2.b(currentComposer, -1104576838, true) { innerComposer: m_2, innerChanged: Int ->
            if ((innerChanged and 0xb) == 2 && innerComposer.i()) {
                innerComposer.F()
            } else {
                if (o_2.K()) {
                    o_2.V(-1104576838, innerChanged, -1, "com.flipboard.ui.core.textfield.FLTextField.<anonymous>.<anonymous> (TextFields.kt:158)")
                }
                if (labelValue != null) {
                    a2_2.b(
                        labelValue, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        t0_2.a.c(innerComposer, t0_2.b).d(), innerComposer, 0, 0, 65534
                    )
                }
                if (o_2.K()) {
                    o_2.U()
                }
            }
        }
        val placeholderContent = c_2.b(currentComposer, 1150926971, true) { innerComposer: m_2, innerChanged: Int ->
            if ((innerChanged and 0xb) == 2 && innerComposer.i()) {
                innerComposer.F()
            } else {
                if (o_2.K()) {
                    o_2.V(1150926971, innerChanged, -1, "com.flipboard.ui.core.textfield.FLTextField.<anonymous>.<anonymous> (TextFields.kt:163)")
                }
                if (placeholderValue != null) {
                    a2_2.b(
                        placeholderValue, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        t0_2.a.c(innerComposer, t0_2.b).d(), innerComposer, 0, 0, 65534
                    )
                }
                if (o_2.K()) {
                    o_2.U()
                }
            }
        }
        // Repacks slots for a1_2.a's second flag word: singleLine moves from dirty bits 22-24 to
        // 1-3 (shr 21), and interactionSource and shape move from dirty1 bits 4-9 to 7-12 (shl 3).
        // enabled and maxLines move from dirty bits 16-21 to 13-18 (shr 3), and colors moves from
        // dirty1 bits 1-3 to 28-30 (shl 27).
        val shiftedDirty1 = dirty1 shl 3
        val shiftedDirty = dirty shr 3
        // In the first flag word, value and onValueChange keep their slots, and isError moves from
        // dirty bits 28-30 to 10-12 (shr 18). 0xd80000 fills the slots of the two content lambdas
        // with fixed bits.
        a1_2.a(
            value, onValueChange, null, isErrorValue, false, null, labelContent, placeholderContent, null, null,
            singleLineValue, null, interactionSourceValue, shapeValue, enabledValue, maxLinesValue, 0, null, null,
            colorsValue, currentComposer,
            (dirty and 0xe) or 0xd80000 or (dirty and 0x70) or (dirty shr 18 and 0x1c00),
            (shiftedDirty1 and 0x1c00) or (shiftedDirty1 and 0x380) or (dirty shr 21 and 0xe) or
                (shiftedDirty and 0xe000) or (shiftedDirty and 0x70000) or (dirty1 shl 27 and 0x70000000),
            461620
        )
        currentComposer.x(-887599775)
        // Supporting text is drawn under the field, in brand_red, only while the field is in
        // error. Without an error it is not shown, even when it is non-null.
        if (isErrorValue && supportingTextValue != null) {
            // The error line's modifier is built from h_2.b_5 with 8 as its first amount, and its
            // text style comes from the same lookup used for label and placeholder.
            val errorModifier: h_2 = androidx.compose.foundation.layout.h_2.l(h_2.b_5, h2.h_2.j(8), 0.0f, 0.0f, 0.0f, 14, null)
            val textStyle: n0_2 = t0_2.a.c(currentComposer, t0_2.b).d()
            // The flag word moves the supportingText slot from dirty bits 25-27 to 1-3 (shr 24)
            // and sets 0x30 for errorModifier.
            a2_2.b(
                supportingTextValue, errorModifier,
                s1.c_2.a(com.flipboard.ui.core.R.color.brand_red, currentComposer, 0), 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, textStyle, currentComposer,
                (dirty shr 24 and 0xe) or 0x30, 0, 65528
            )
        }
        // These four N calls and one r match, in reverse order, the four x calls and one D call
        // made since the column began; adding one of those calls inside the column needs a
        // matching closing call here.
        currentComposer.N()
        currentComposer.N()
        currentComposer.r()
        currentComposer.N()
        currentComposer.N()
        if (o_2.K()) {
            o_2.U()
        }
    }
    // When k() returns null, no lambda is handed on. Otherwise the lambda calls FLTextField with
    // the resolved values, changed with bit 0 set and the original defaults, so that call keeps
    // the values as given rather than rebuilding defaults such as a new interactionSource.
    val scope: l2_2? = currentComposer.k()
    if (scope != null) {
        scope.a { innerComposer: m_2, _: Int ->
            FLTextField(
                value, onValueChange, modifierValue, labelValue, placeholderValue, enabledValue, maxLinesValue,
                singleLineValue, supportingTextValue, isErrorValue, colorsValue, interactionSourceValue, shapeValue,
                innerComposer, e2_2.a(changed or 1), e2_2.a(changed1), defaults
            )
        }
    }
}
