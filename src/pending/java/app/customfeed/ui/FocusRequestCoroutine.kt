package app.customfeed.ui

import androidx.compose.ui.focus.m_2
import js.c2_2
import js.l0_2

// Runs the focus request once the job of the given scope completes.
fun focusRequestCoroutine(coroutineScope: l0_2, requester: m_2) {
    // The registered handler ignores its Throwable argument, so failure and success are treated
    // the same.
    c2_2.l(coroutineScope.coroutineContext).H(ErrorIgnoringLambda(requester))
}
