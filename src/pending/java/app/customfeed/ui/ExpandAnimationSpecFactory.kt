/*
 * Supplies an animation spec for a Boolean segment through a shared function object. It delegates
 * to createExpandAnimationSpec, which ignores the segment and always returns k_2.i<Float>(250),
 * built between the composer.x and composer.N calls.
 */
package app.customfeed.ui

import k0.m_2
import k0.o_2
import r.e0_2
import r.e1_2
import r.k_2

object ExpandAnimationSpecFactory : Function3<e1_2.b_2<Boolean>, m_2, Int, e0_2<Float>> {
    override fun invoke(
        segment: e1_2.b_2<Boolean>,
        composer: m_2,
        changed: Int
    ): e0_2<Float> = createExpandAnimationSpec(animateFloat = segment, composer = composer, changed = changed)
}

private fun createExpandAnimationSpec(
    animateFloat: e1_2.b_2<Boolean>,
    composer: m_2,
    changed: Int
): e0_2<Float> {
    composer.x(689141501)
    if (o_2.K()) {
        o_2.V(
            689141501,
            changed,
            -1,
            "com.flipboard.customFeed.ShowMoreExpandableButton.<anonymous> (CustomFeedViews.kt:534)"
        )
    }
    val spec = k_2.i<Float>(250)
    if (o_2.K()) {
        o_2.U()
    }
    composer.N()
    return spec
}
