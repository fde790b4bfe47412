package com.flipboard.flip

import kotlin.jvm.internal.Lambda

// Ignores the int argument and runs the callback.
internal class IntCallbackLambda(private val callback: () -> Unit) : Lambda<Unit>(1), (Int) -> Unit {
	/**
	 * Any int value, including 0 or negatives, runs the callback exactly once.
	 */
	fun invokeCallback(it: Int) {
		callback()
	}

	override fun invoke(it: Int) {
		invokeCallback(it)
	}
}
