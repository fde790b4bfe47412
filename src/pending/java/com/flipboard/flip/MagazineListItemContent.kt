/*
 * Wraps MagazineListColumnContent in an e0.m_2.a container with a fill-width modifier and the
 * surface_tertiary color. The container's shape comes from a0.g_2.c with 12f, and its elevation is
 * 0f. r0.c_2.b registers the column under key -1820219478, the same number the column passes to
 * its own V call.
 */
package com.flipboard.flip

import androidx.compose.foundation.layout.k_2
import com.flipboard.data.models.Magazine
import k0.m_2
import k0.o_2
import kotlin.jvm.internal.Lambda
import v0.h_2
import w.c_2

// Lazy list item: a rounded surface wrapping the magazine column.
internal class MagazineListItemContent(
	private val showNewItem: Boolean,
	private val onNewMagazineClick: () -> Unit,
	private val magazines: List<Magazine>,
	private val onMagazineClick: (Magazine) -> Unit,
) : Lambda<Unit>(3), (c_2, m_2, Int) -> Unit {
	override fun invoke(
		lazyItemScope: c_2,
		composer: m_2,
		changed: Int,
	) {
		drawListItem(lazyItemScope, composer, changed)
	}

	fun drawListItem(
		lazyItemScope: c_2,
		composer: m_2,
		changed: Int,
	) {
		// The body is skipped when changed and 81 equals 16 and composer.i() is true. For example,
		// changed = 16 can skip, while changed = 80 gives 80 and draws.
		if (changed and 81 == 16 && composer.i()) {
			composer.F()
		} else {
			if (o_2.K()) {
				o_2.V(
					545023751,
					changed,
					-1,
					"com.flipboard.flip.MagazineList.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:386)",
				)
			}
			// This single 12f value feeds both fl_shape and the corner shape, so changing it
			// changes both.
			val roundedCornerShape = 12f
			val fl_itemShape = k_2.t(k_2.h(h_2.b_5, 0f, 1, null), null, false, 3, null)
			val fl_shape = h2.h_2.j(roundedCornerShape)
			val fl_modifiedModifier =
				androidx.compose.foundation.layout.h_2.j(
					fl_itemShape,
					fl_shape,
					0f,
					2,
					null,
				)
			val elevation = h2.h_2.j(0f)
			val fl_defaultModifier = a0.g_2.c(h2.h_2.j(roundedCornerShape))
			val surfaceColor = s1.c_2.a(com.flipboard.ui.core.R.color.surface_tertiary, composer, 0)
			// These locals only rename the constructor fields; scrollBehavior is simply
			// showNewItem. All four are passed unchanged, in the column's constructor order.
			val scrollBehavior = showNewItem
			val onClick = onNewMagazineClick
			val list = magazines
			val onSelect = onMagazineClick
			e0.m_2.a(
				fl_modifiedModifier,
				fl_defaultModifier,
				surfaceColor,
				0L,
				null,
				elevation,
				r0.c_2.b(
					composer,
					-1820219478,
					true,
					MagazineListColumnContent(scrollBehavior, onClick, list, onSelect),
				),
				composer,
				1769478,
				24,
			)
			if (o_2.K()) {
				o_2.U()
			}
		}
	}
}
