/*
 * invoke only delegates to select, which first hands the captured item to onSelect and then passes
 * false for the shared expanded state, in that order.
 */
package com.flipboard.flip

import k0.k1_2
import kotlin.jvm.internal.Lambda

// Selects the item and closes the sort menu.
internal class DropdownItemClickAction(
	private val onSelect: (MagazinePickerViewModel.SortType) -> Unit,
	private val item: MagazinePickerViewModel.SortType,
	private val expanded: k1_2<Boolean>,
) : Lambda<Unit>(0), () -> Unit {
	override fun invoke() {
		select()
	}

	fun select() {
		onSelect(item)
		updateSortMenuExpanded(expanded, false)
	}
}
