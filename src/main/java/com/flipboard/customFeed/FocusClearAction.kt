/*
 * Moves focus to the component bound to the given FocusRequester each time it is invoked.
 */
package com.flipboard.customFeed

import androidx.compose.ui.focus.FocusRequester

class FocusClearAction(
    private val focusRequester: FocusRequester
):Function0<Unit> {
    override fun invoke() {
        focusRequester.requestFocus()
    }
}
