/*
 * Emits one icon button that uses the plus icon, the text_primary color and a modifier that k_2.n
 * builds from scope.b with a 36f size. The click handler is not onClick itself but a
 * CallbackLambda stored through the composer, so the same wrapper object is handed to flIconButton
 * on later calls.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.k_2
import k0.m_2
import k0.o_2
import kotlin.jvm.internal.Lambda
import q.j_2
import ui.button.flIconButton
import v.i0_2
import v0.h_2

// Animated content of the add-caption button: a plus icon button.
internal class AddCaptionButtonContent(
	private val scope: i0_2,
	private val onClick: () -> Unit,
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
		// The V call here and the U call at the end run under the same o_2.K() check, so keep them
		// paired when moving code.
		if (o_2.K()) {
			o_2.V(
				-1328373776,
				changed,
				-1,
				"com.flipboard.flip.AddCaptionButton.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:281)",
			)
		}
		val fl_defaultModifier = k_2.n(scope.b(h_2.b_5, v0.b_2.a.i()), h2.h_2.j(36f))
		val fl_plusIcon = h0.b_2.a(f0.a_2.b_2.a)
		val autoPaddingColor = s1.c_2.a(com.flipboard.ui.core.R.color.text_primary, composer, 0)
		composer.x(291842714)
		val onClickChanged = composer.A(onClick)
		var rememberedValue = composer.y()
		// A new CallbackLambda is built and stored with q only when composer.A reports onClick as
		// changed or the stored value equals m_2.a.a(). Otherwise the earlier wrapper is reused.
		if (onClickChanged || rememberedValue == m_2.a.a()) {
			rememberedValue = CallbackLambda(onClick)
			composer.q(rememberedValue)
		}
		val onClickCallback = rememberedValue as () -> Unit
		composer.N()
		flIconButton(
			fl_plusIcon,
			onClickCallback,
			fl_defaultModifier,
			null,
			false,
			null,
			autoPaddingColor,
			composer,
			0,
			56,
		)
		if (o_2.K()) {
			o_2.U()
		}
	}
}
