package com.flipboard.flip

import w.a0_2

// Scrolls the list back to the first item.
internal suspend fun SearchBarScrollCoroutine(fl_defaultModifier: a0_2): Unit {
	// Index 0 is the first item of the list.
	fl_defaultModifier.z(0)
}
