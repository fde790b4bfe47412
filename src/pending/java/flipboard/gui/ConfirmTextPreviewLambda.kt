/*
 * Same body as ConfirmTextLambda, drawing the are_you_sure string, but under the id -1627783897,
 * which MagazineInfoDialogComposables pairs with this object as confirmTextPreviewContent.
 */
package flipboard.gui

import k0.m_2
import k0.o_2
import s1.h_2

internal object ConfirmTextPreviewLambda : Function2<m_2, Int, Unit> {
    override fun invoke(composer: m_2, changed: Int) {
        // With changed 2, 2 and 0xb gives 2, so F() runs if composer.i() is true; with changed 3
        // it gives 3 and the text is drawn.
        if ((changed and 0xb) == 2 && composer.i()) {
            composer.F()
        } else {
            if (o_2.K()) {
                o_2.V(
                    -1627783897,
                    changed,
                    -1,
                    "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda-3.<anonymous> (MagazineInfoDialog.kt:309)"
                )
            }
            e0.a2_2.b(
                h_2.a(
                    flipboard.core.R.string.are_you_sure,
                    composer,
                    0
                ),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            // Guarded by the same o_2.K() check as the o_2.V call above.
            if (o_2.K()) {
                o_2.U()
            }
        }
    }
}
