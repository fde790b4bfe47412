/*
 * Compose building blocks for the Mastodon connection screens: shared button colours, a tinted
 * logo, a help link and the instance-entry form. InstanceEntry keeps the typed host in its own
 * remembered state and reads loading and error only from the EmbeddedItem it is given, so the
 * caller drives the form by passing a new state after each login attempt. errorText turns a
 * VerifyError into the message shown under the field when no errorHint replaces it.
 */
package app.mastodon.shared

import activitypub.EmbeddedItem
import activitypub.VerifyError
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ui.button.flButton

/** The buttons of the Mastodon screens. */
@Composable
fun mastodonButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    backgroundColor = colorResource(flipboard.core.R.color.mastodon_purple_light),
    contentColor = Color.White,
)

/** A service's logo in its colour. */
@Composable
fun ServiceLogo(image: ImageVector, color: Color) {
    // With a null contentDescription, accessibility services treat the logo as decoration and skip
    // it.
    Icon(imageVector = image, contentDescription = null, tint = color, modifier = Modifier.size(64.dp))
}

/** "Help", at the top end of the screen. */
@Composable
fun HelpButton(onClick: () -> Unit) {
    // Filling the whole screen lets TopEnd pin the button to the corner whatever the parent's
    // layout.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        TextButton(onClick = onClick) { Text("Help", color = Color.White) }
    }
}

/**
 * Where the user names the instance to connect: the field, a button that hands the name to [loginClicked], and the
 * error of [state] ([errorHint] replaces its text when given); changing the name clears the error ([errorShown]).
 */
@Composable
fun InstanceEntry(
    state: EmbeddedItem,
    image: ImageVector,
    color: Color,
    hint: String,
    errorHint: String?,
    loginClicked: (String) -> Unit,
    errorShown: () -> Unit,
) {
    // The host survives recomposition but starts empty each time the composable enters the
    // composition; nothing here clears it after a failed login.
    var host by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(flipboard.core.R.color.mastodon_purple_very_dark)).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ServiceLogo(image, color)
        // While an error is set, every keystroke calls errorShown so the caller can reset the
        // state and hide the message; with no error, typing reports nothing.
        TextField(
            value = host,
            onValueChange = { host = it; if (state.error != VerifyError.NONE) errorShown() },
            placeholder = { Text(hint) },
            singleLine = true,
            // Light text on the screen's dark background.
            colors = TextFieldDefaults.textFieldColors(textColor = Color.White, placeholderColor = Color.White.copy(alpha = 0.6f)),
            modifier = Modifier.fillMaxWidth(),
        )
        if (state.error != VerifyError.NONE) {
            Text(errorHint ?: errorText(state), color = colorResource(flipboard.core.R.color.mastodon_orange))
        }
        // While loading, the spinner takes the button's place, so a second login cannot start
        // until state.isLoading turns false.
        if (state.isLoading) {
            CircularProgressIndicator(color = Color.White)
        } else {
            flButton(text = "Log in", onClick = { loginClicked(host) }, colors = mastodonButtonColors(), shape = RoundedCornerShape(8.dp))
        }
    }
}

/**
 * Example: NO_INSTANCE with errorMessage "timeout" gives "No instance found: timeout", and a null
 * errorMessage drops the colon part; CONNECTION ignores errorMessage.
 */
private fun errorText(state: EmbeddedItem): String = when (state.error) {
    VerifyError.NO_INSTANCE -> "No instance found" + (state.errorMessage?.let { ": $it" } ?: "")
    VerifyError.CONNECTION -> "Could not connect. Check your connection and try again."
    else -> "Something went wrong" + (state.errorMessage?.let { ": $it" } ?: "")
}
