/*
 * The single shared INSTANCE serves as a Mention handler that does nothing: invoke forwards to
 * consume, whose body is empty.
 */
package com.flipboard.flip

import kotlin.jvm.internal.Lambda
import model.Mention

// Callback that ignores its argument.
internal class EmptyItemLambda : Lambda<Unit>(1), (Mention) -> Unit {
	fun consume(it: Mention) {}

	override fun invoke(it: Mention) {
		consume(it)
	}

	companion object {
		@JvmField
		val INSTANCE: EmptyItemLambda = EmptyItemLambda()
	}
}
