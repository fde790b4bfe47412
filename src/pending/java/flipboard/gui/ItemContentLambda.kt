/*
 * Takes a scope, composer and flags, and calls v.l0_2.a with a value built from h_2.b_5 and 16,
 * unless the guard routes the call to composer.F().
 */
package flipboard.gui

import k0.m_2
import k0.o_2
import v0.h_2
import w.c_2

internal object ItemContentLambda : Function3<c_2, m_2, Int, Unit> {
    override fun invoke(scope: c_2, composer: m_2, changed: Int) {
        // 0x51 keeps bits 0, 4 and 6: for changed 16 the result is 16, so F() runs if composer.i()
        // is true; for changed 17 it is 17, and the call is made.
        if ((changed and 0x51) == 16 && composer.i()) {
            composer.F()
        } else {
            if (o_2.K()) {
                o_2.V(
                    1391058246,
                    changed,
                    -1,
                    "flipboard.gui.ComposableSingletons\$MagazineInfoDialogKt.lambda-1.<anonymous> (MagazineInfoDialog.kt:262)"
                )
            }
            v.l0_2.a(
                androidx.compose.foundation.layout.k_2.i(h_2.b_5, h2.h_2.j(16)),
                composer,
                6
            )
            if (o_2.K()) {
                o_2.U()
            }
        }
    }
}
