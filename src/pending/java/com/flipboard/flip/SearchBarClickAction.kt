package com.flipboard.flip

import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import w.a0_2

// Runs the click callback, then scrolls the list back to the top.
internal class SearchBarClickAction(
	private val onClick: () -> Unit,
	private val scope: CoroutineScope,
	private val scrollState: a0_2,
) : Lambda<Unit>(0), () -> Unit {
	override fun invoke() {
		click()
	}

	fun click() {
		// onClick runs synchronously first; the scroll is only launched afterwards. If scope is
		// already cancelled, the scroll never runs.
		onClick()
		scope.launch { SearchBarScrollCoroutine(scrollState) }
	}
}
