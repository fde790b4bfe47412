/*
 * Lays out one sort option as a row node and emits its children in a fixed order. The first child
 * is either a 24f check icon or an l0_2 element of the same size, then comes a 12f l0_2 element,
 * then the option's display text. The branch depends only on whether item equals selectedItem. The
 * outer x calls and the N calls appear in matching numbers, and each branch opens and closes its
 * own pair, so any added branch must do the same.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.k_2
import e0.a2_2
import e0.n0_2
import k0.f_2
import k0.j_2
import k0.m_2
import k0.n2_2
import k0.o_2
import k0.q3_2
import kotlin.jvm.internal.Lambda
import n1.x_2
import p1.g_2
import v.g0_2
import v.i0_2
import v.j0_2
import v0.h_2

// Row of a sort dropdown entry: a check mark when both sort types match, then the label.
internal class MagazineDropdownItemContent(
	private val item: MagazinePickerViewModel.SortType,
	private val selectedItem: MagazinePickerViewModel.SortType,
) : Lambda<Unit>(3), (i0_2, m_2, Int) -> Unit {
	override fun invoke(
		dropdownMenuScope: i0_2,
		composer: m_2,
		changed: Int,
	) {
		drawItem(dropdownMenuScope, composer, changed)
	}

	fun drawItem(
		dropdownMenuScope: i0_2,
		composer: m_2,
		changed: Int,
	) {
		// The body is skipped and only F runs when the masked flags equal 16 and composer.i() is
		// true. For example, changed = 16 gives 16 and 81 = 16, so the body can be skipped.
		// changed = 17 gives 17, so the body always draws.
		if (changed and 81 == 16 && composer.i()) {
			composer.F()
		} else {
			if (o_2.K()) {
				o_2.V(
					-832018385,
					changed,
					-1,
					"com.flipboard.flip.MagazineList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:353)",
				)
			}
			val fl_defaultModifier = h_2.b_5
			composer.x(693286680)
			val fl_animatedContentSize =
				g0_2.a(
					v.a_2.a.f(),
					v0.b_2.a.i(),
					composer,
					48,
				)
			composer.x(-1323940314)
			val currentCompositeKeyHash = j_2.a(composer, 0)
			val localMap = composer.o()
			val nodeCompanion = g_2.C
			val constructor = nodeCompanion.a()
			val materializer = x_2.a(fl_defaultModifier)
			if (composer.j() !is f_2) j_2.c()
			composer.D()
			// When composer.f() is true the row node is created from constructor; otherwise p is
			// called instead.
			if (composer.f()) {
				composer.G(constructor)
			} else {
				composer.p()
			}
			val updater = q3_2.a(composer)
			q3_2.b(updater, fl_animatedContentSize, nodeCompanion.c())
			q3_2.b(updater, localMap, nodeCompanion.e())
			val setCompositeKeyHash = nodeCompanion.b()
			// The key hash is written only when updater.f() is true or the stored hash y() differs
			// from currentCompositeKeyHash, which avoids redundant writes on repeated calls.
			if (updater.f() ||
				updater.y() != currentCompositeKeyHash
			) {
				updater.q(currentCompositeKeyHash)
				updater.J(currentCompositeKeyHash, setCompositeKeyHash)
			}
			materializer(n2_2.a(n2_2.b(composer)), composer, 0)
			composer.x(2058660585)
			val rowScope = j0_2.a
			// SortType values are compared with ==, so equals decides which item gets the check
			// mark.
			if (item == selectedItem) {
				composer.x(-1358883109)
				val fl_animatedContentSize =
					k_2.n(
						fl_defaultModifier,
						h2
							.h_2
							.j(24f),
					)
				val fl_checkedMarker = s1.f_2.d(flipboard.core.R.drawable.ic_check, composer, 0)
				val autoPaddingColor = s1.c_2.a(com.flipboard.ui.core.R.color.text_primary, composer, 0)
				n0_2.a(fl_checkedMarker, "", fl_animatedContentSize, autoPaddingColor, composer, 440, 0)
				composer.N()
			} else {
				// This element is sized with the same 24f value as the check icon. Change both
				// together if one size changes.
				composer.x(-1358882871)
				v.l0_2.a(
					k_2.r(
						fl_defaultModifier,
						h2
							.h_2
							.j(24f),
					),
					composer,
					6,
				)
				composer.N()
			}
			v.l0_2.a(
				k_2.r(
					fl_defaultModifier,
					h2
						.h_2
						.j(12f),
				),
				composer,
				6,
			)
			// The label comes from showMagazineSortTypeDisplayText for this item. Every other
			// argument is left at a null or 0 placeholder, with 131070 passed as the final
			// argument.
			a2_2.b(
				showMagazineSortTypeDisplayText(item, composer, 0),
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
				131070,
			)
			composer.N()
			composer.r()
			composer.N()
			composer.N()
			if (o_2.K()) {
				o_2.U()
			}
		}
	}
}
