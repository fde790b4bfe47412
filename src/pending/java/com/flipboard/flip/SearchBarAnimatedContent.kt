/*
 * Emits an icon button tinted with text_primary, passing null where a modifier would go and 60 as
 * the last argument. Unlike the add-caption button, its click handler is not stored through the
 * composer, so each call builds a fresh SearchBarClickAction.
 */
package com.flipboard.flip

import k0.m_2
import k0.o_2
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import q.j_2
import ui.button.flIconButton
import w.a0_2

// Animated content of the search bar: an icon button that fires the callback and scrolls to the top.
internal class SearchBarAnimatedContent(
	private val onClick: () -> Unit,
	private val scope: CoroutineScope,
	private val scrollState: a0_2,
) : Lambda<Unit>(3), (j_2, m_2, Int) -> Unit {
	override fun invoke(
		animatedVisibilityScope: j_2,
		composer: m_2,
		changed: Int,
	) {
		drawContent(animatedVisibilityScope, composer, changed)
	}

	fun drawContent(
		animatedVisibilityScope: j_2,
		composer: m_2,
		changed: Int,
	) {
		if (o_2.K()) {
			o_2.V(
				-1970060124,
				changed,
				-1,
				"com.flipboard.flip.SearchBar.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:201)",
			)
		}
		val fl_filterIcon = h0.b_2.a(f0.a_2.b_2.a)
		// Despite its name, fl_plusIcon holds the click action. On click it runs onClick, then
		// launches a coroutine on scope that calls scrollState.z(0).
		val fl_plusIcon = SearchBarClickAction(onClick, scope, scrollState)
		val autoPaddingColor = s1.c_2.a(com.flipboard.ui.core.R.color.text_primary, composer, 0)
		flIconButton(
			fl_filterIcon,
			fl_plusIcon,
			null,
			null,
			false,
			null,
			autoPaddingColor,
			composer,
			0,
			60,
		)
		if (o_2.K()) {
			o_2.U()
		}
	}
}
