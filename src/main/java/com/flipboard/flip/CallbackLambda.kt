/*
 * Adapts a no-argument callback into a Lambda; each invoke runs it once.
 */
package com.flipboard.flip

import kotlin.jvm.internal.Lambda

internal class CallbackLambda(private val callback: () -> Unit) : Lambda<Unit>(0), () -> Unit {
	fun runCallback() {
		callback()
	}

	override fun invoke() {
		runCallback()
	}
}
