/*
 * Ignores the given cause and calls e() on the held requester.
 */
package app.customfeed.ui

import androidx.compose.ui.focus.m_2

class ErrorIgnoringLambda(
    private val requester: m_2
) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        requester.e()
    }
}
