/*
 * Exposes the three lambda objects as typed function values, each passed through c_2.c with the
 * same integer id that object hands to o_2.V.
 */
package flipboard.gui

import r0.c_2

/**
 * Composable lambdas used by the magazine info dialog.
 */
object MagazineInfoDialogComposables {

    val itemContent: Function3<w.c_2, k0.m_2, Int, Unit> =
        c_2.c(1391058246, false, ItemContentLambda) as Function3<w.c_2, k0.m_2, Int, Unit>

    val confirmTextContent: Function2<k0.m_2, Int, Unit> =
        c_2.c(154205124, false, ConfirmTextLambda) as Function2<k0.m_2, Int, Unit>

    val confirmTextPreviewContent: Function2<k0.m_2, Int, Unit> =
        c_2.c(-1627783897, false, ConfirmTextPreviewLambda) as Function2<k0.m_2, Int, Unit>
}
