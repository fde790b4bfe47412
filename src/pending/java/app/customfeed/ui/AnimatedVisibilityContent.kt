/*
 * Draws an icon button tinted with text_primary whose click goes to the supplied onClick.
 * AnimatedVisibilityContent passes its scope, composer and change flags to drawAnimatedContent,
 * which rebuilds its click action only when needed.
 */
package app.customfeed.ui

import button.iconButton
import com.flipboard.ui.core.R
import k0.m_2
import k0.o_2
import q.j_2
import s1.c_2

class AnimatedVisibilityContent(private val onClick: () -> Unit) : Function3<j_2, m_2, Int, Unit> {
    override fun invoke(scope: j_2, composer: m_2, changed: Int) =
        drawAnimatedContent(animatedVisibilityScope = scope, composer = composer, changed = changed, onClick = onClick)
}

private fun drawAnimatedContent(
    animatedVisibilityScope: j_2,
    composer: m_2,
    changed: Int,
    onClick: () -> Unit
) {
    if (o_2.K()) {
        o_2.V(
            -545055037,
            changed,
            -1,
            "com.flipboard.customFeed.SearchBar.<anonymous>.<anonymous> (CustomFeedViews.kt:190)"
        )
    }
    val icon = h0.b_2.a(f0.a_2.b_2.a)
    val tintColor: Long = c_2.a(R.color.text_primary, composer, 0)
    composer.x(2114597836)
    val callbackChanged = composer.A(onClick)
    val callback = onClick
    var remembered = composer.y()
    // A new InvokeCallbackAction is built and stored with composer.q only when composer.A(onClick)
    // returns true or composer.y() returned m_2.a.a() itself; otherwise the stored action is
    // reused.
    if (callbackChanged || remembered === m_2.a.a()) {
        val action = InvokeCallbackAction(callback)
        composer.q(action)
        remembered = action
    }
    composer.N()
    @Suppress("UNCHECKED_CAST")
    iconButton(
        icon,
        remembered as () -> Unit,
        null,
        null,
        false,
        null,
        tintColor,
        composer,
        0,
        60
    )
    if (o_2.K()) {
        o_2.U()
    }
}
