/*
 * Builds a column node from the fill-width modifier fl_itemShape and the value returned by
 * v.e_2.a, using the same create-or-reuse and hash steps as the sort dropdown row. It then emits
 * the new-magazine entry if showNewItem is true, followed by one showMagazineItem call per
 * magazine in list order. Each of those calls receives the same onMagazineClick.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.k_2
import com.flipboard.data.models.Magazine
import k0.f_2
import k0.j_2
import k0.m_2
import k0.n2_2
import k0.o_2
import k0.q3_2
import kotlin.jvm.internal.Lambda
import n1.x_2
import p1.g_2
import v0.h_2

// Column with the optional "new magazine" entry followed by one entry per magazine.
internal class MagazineListColumnContent(
	private val showNewItem: Boolean,
	private val onNewMagazineClick: () -> Unit,
	private val magazines: List<Magazine>,
	private val onMagazineClick: (Magazine) -> Unit,
) : Lambda<Unit>(2), (m_2, Int) -> Unit {
	override fun invoke(
		composer: m_2,
		changed: Int,
	) {
		drawColumn(composer, changed)
	}

	fun drawColumn(
		composer: m_2,
		changed: Int,
	) {
		// The body is skipped when changed and 11 equals 2 and composer.i() is true. For example,
		// changed = 2 can skip, while changed = 3 gives 3 and always draws.
		if (changed and 11 == 2 && composer.i()) {
			composer.F()
		} else {
			if (o_2.K()) {
				o_2.V(
					-1820219478,
					changed,
					-1,
					"com.flipboard.flip.MagazineList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:395)",
				)
			}
			val fl_itemShape =
				k_2.t(
					k_2.h(
						h_2
							.b_5,
						0f,
						1,
						null,
					),
					null,
					false,
					3,
					null,
				)
			composer.x(-483455358)
			val fl_defaultModifier =
				v.e_2.a(
					v.a_2.a.g(),
					v0.b_2.a.k(),
					composer,
					0,
				)
			composer.x(-1323940314)
			val currentCompositeKeyHash = j_2.a(composer, 0)
			val localMap = composer.o()
			val nodeCompanion = g_2.C
			val constructor = nodeCompanion.a()
			val materializer: (n2_2<g_2>, m_2, Int) -> Unit = x_2.a(fl_itemShape)
			if (composer.j() !is f_2) j_2.c()
			composer.D()
			// Here composer.f() picks between creating the node with constructor and calling p.
			if (composer.f()) {
				composer.G(constructor)
			} else {
				composer.p()
			}
			val updater = q3_2.a(composer)
			q3_2.b(updater, fl_defaultModifier, nodeCompanion.c())
			q3_2.b(updater, localMap, nodeCompanion.e())
			val setCompositeKeyHash = nodeCompanion.b()
			// The hash is rewritten only when updater.f() is true or y() no longer matches
			// currentCompositeKeyHash.
			if (updater.f() ||
				updater.y() != currentCompositeKeyHash
			) {
				updater.q(currentCompositeKeyHash)
				updater.J(currentCompositeKeyHash, setCompositeKeyHash)
			}
			materializer(n2_2.a(n2_2.b(composer)), composer, 0)
			composer.x(2058660585)
			val columnScope = v.h_2.a
			composer.x(-981243159)
			// The optional entry sits inside its own x/N pair, so toggling showNewItem only
			// changes the contents of that pair.
			if (showNewItem) {
				showNewMagazineItem(true, onNewMagazineClick, composer, 6)
			}
			composer.N()
			composer.x(-47624699)
			// When magazines is empty, nothing is emitted between this x call and its N call.
			if (!magazines.isEmpty()) {
				for (magazine in magazines) {
					showMagazineItem(magazine, onMagazineClick, composer, 8)
				}
			}
			composer.N()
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
