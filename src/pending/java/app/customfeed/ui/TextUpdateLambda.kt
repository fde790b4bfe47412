/*
 * Stores each received text into the held state through setUrlEntry.
 */
package app.customfeed.ui

import k0.k1_2

class TextUpdateLambda(private val state: k1_2<String>) : Function1<String, Unit> {
    override fun invoke(text: String) = setUrlEntry(state, text)
}
