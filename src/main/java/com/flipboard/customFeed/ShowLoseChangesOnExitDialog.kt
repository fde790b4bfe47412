/*
 * Renders the body text of an exit prompt as a composable function object. invoke delegates to
 * content, which shows a save-your-changes message when hasSavedChanges is true and a
 * create-the-feed message when it is false.
 */
package com.flipboard.customFeed

import androidx.compose.material3.Text

import androidx.compose.runtime.Composable

internal class ShowLoseChangesOnExitDialog(
    private val hasSavedChanges: Boolean
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        this.content()
    }

    @Composable
    fun content() {
        Text(
            if (hasSavedChanges) {
                "You have unsaved changes to your custom feed, do you want to save before you exit?"
            } else {
                "Your new custom feed is not yet created, do you want to create it before you exit?"
            }
        )
    }
}
