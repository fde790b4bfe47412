/*
 * Runs a Compose onboarding flow for connecting a Mastodon account, switching among three screens
 * held in one remembered state value inside MastodonConnectUi. The first screen asks whether the
 * user already has an account: "Yep!" moves to instance entry and "Nope." moves to sign-up
 * information, and each switch is animated with a crossfade. The instance entry screen passes the
 * typed host to the view model's verifyHost, along with onShowMastodonLogin as its callback. A
 * back press on a later screen clears the view model's loading flag and returns to the question
 * screen, and only on the question screen is the back press passed to the caller.
 */
package app.mastodon.connect

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.mastodon.shared.HelpButton
import app.mastodon.shared.InstanceEntry
import app.mastodon.shared.ServiceLogo
import app.mastodon.shared.mastodonButtonColors
import app.ui.textview.FontFamilies
import com.flipboard.external.ActivityPubInstanceSelectorViewModel
import mastodonmodel.MastodonScreen
import ui.button.flButton

/**
 * Holds no state of its own and only forwards the three clicks, so the parent decides which screen
 * comes next.
 */
@Composable
private fun AccountConfirmationScreen(
    onYepClick: () -> Unit,
    onNopeClick: () -> Unit,
    onFediverseInfoClick: () -> Unit
) {
    // confirm existing account
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(flipboard.core.R.color.mastodon_purple_very_dark))
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServiceLogo(
            image = ImageVector.vectorResource(flipboard.core.R.drawable.logo_mastodon),
            color = colorResource(flipboard.core.R.color.mastodon_orange)
        )
        Spacer(Modifier.weight(0.1f))
        Text(
            text = "Do you already have a Mastodon account?",
            modifier = Modifier.fillMaxWidth(0.75f),
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = FontFamilies.LabelStyles.label
        )
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // Both buttons share the same colours and corner shape, so only the label and the
            // callback tell them apart.
            flButton(
                text = "Nope.",
                onClick = onNopeClick,
                colors = mastodonButtonColors(),
                shape = RoundedCornerShape(8.dp)
            )
            Spacer(Modifier.width(32.dp))
            flButton(
                text = "Yep!",
                onClick = onYepClick,
                colors = mastodonButtonColors(),
                shape = RoundedCornerShape(8.dp)
            )
        }
        Spacer(Modifier.weight(1.0f))
        FediverseLearnMore(
            onClick = onFediverseInfoClick
        )
    }
}

/**
 * Emits the image box, spacer and caption as siblings rather than inside its own layout, so they
 * stack directly in the caller's Column and take its centred alignment; only the image box is
 * clickable, not the caption.
 */
@Composable
private fun FediverseLearnMore(
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.8f)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(flipboard.core.R.drawable.logo_fediverse),
            contentDescription = "",
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
        )
    }
    Spacer(Modifier.height(16.dp))
    Text(
        text = "Learn more about Newsdeck, Mastodon, and the Fediverse",
        modifier = Modifier.fillMaxWidth(0.75f),
        color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
        textAlign = TextAlign.Center,
        style = FontFamilies.LabelStyles.label
    )
}

/**
 * Explains that an account is needed and offers the request button, adding a username line only
 * when a username is given.
 */
@Composable
private fun SignUpInformationScreen(
    username: String?,
    onShowMastodonRequestAccount: () -> Unit
) {
    // show username and sign up button
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(flipboard.core.R.color.mastodon_purple_very_dark))
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ServiceLogo(
            image = ImageVector.vectorResource(flipboard.core.R.drawable.logo_mastodon),
            color = colorResource(flipboard.core.R.color.mastodon_orange)
        )
        // This column does not scroll, so the two weighted spacers split the leftover height in a
        // ratio of 0.1 to 1.0, keeping the headline and button near the top.
        Spacer(Modifier.weight(0.1f))
        Text(
            text = "To use this beta feature, you need a Mastodon Account",
            modifier = Modifier.fillMaxWidth(0.9f),
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = FontFamilies.LabelStyles.label
        )
        Spacer(Modifier.height(16.dp))
        // When username is null the greeting is skipped, but the spacers on both sides still
        // render, leaving a 16 + 16 = 32dp gap between headline and button.
        username?.let {
            // Two spans make up one text so that only the handle takes the light purple colour;
            // for "ana" it reads "Your Newsdeck username is @ana", with "@ana" in purple.
            val usernameText = buildAnnotatedString {
                withStyle(SpanStyle(color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse))) {
                    append("Your Newsdeck username is ")
                }
                withStyle(SpanStyle(color = colorResource(flipboard.core.R.color.mastodon_purple_light))) {
                    append("@$it")
                }
            }
            Text(
                text = usernameText,
                modifier = Modifier.fillMaxWidth(0.9f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                style = FontFamilies.LabelStyles.label
            )
        }
        Spacer(Modifier.height(16.dp))
        flButton(
            text = "Request Account",
            onClick = onShowMastodonRequestAccount,
            colors = mastodonButtonColors(),
            shape = RoundedCornerShape(8.dp)
        )
        Spacer(Modifier.weight(1.0f))
    }
}

/**
 * Public entry point for the flow; the screen state is remembered across recompositions and starts
 * at ACCOUNT_CONFIRMATION whenever this composable enters composition.
 */
@Composable
fun MastodonConnectUi(
    viewModel: ActivityPubInstanceSelectorViewModel,
    username: String?,
    onShowMastodonLogin: (String) -> Unit,
    onShowMastodonRequestAccount: () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit
) {
    // mutable screen state
    val screenState = remember { mutableStateOf(MastodonScreen.ACCOUNT_CONFIRMATION) }

    // The animation is keyed on the enum value, so writing a new value to screenState fades the
    // old screen out and the new one in; any enum value other than the three handled below renders
    // nothing.
    Crossfade(
        targetState = screenState.value,
        content = {
            when (it) {
                // The click lambdas are wrapped in remember so the same instances are passed on
                // every recomposition; each one only writes a new value to screenState.
                MastodonScreen.ACCOUNT_CONFIRMATION -> AccountConfirmationScreen(
                    onYepClick = remember {
                        { screenState.value = MastodonScreen.ENTER_INSTANCE }
                    },
                    onNopeClick = remember {
                        { screenState.value = MastodonScreen.SIGN_UP_INFORMATION }
                    },
                    onFediverseInfoClick = onShowFediverseInfo,
                )

                MastodonScreen.SIGN_UP_INFORMATION -> SignUpInformationScreen(
                    username = username,
                    onShowMastodonRequestAccount = onShowMastodonRequestAccount
                )

                // The literal "mastodon" and the typed host go to verifyHost, and
                // onShowMastodonLogin is handed through unchanged; the errorShown callback clears
                // the view model's error.
                MastodonScreen.ENTER_INSTANCE -> InstanceEntry(
                    state = viewModel.state,
                    image = ImageVector.vectorResource(flipboard.core.R.drawable.logo_mastodon),
                    color = colorResource(flipboard.core.R.color.mastodon_orange),
                    hint = "e.g. newsdeck.example",
                    errorHint = null,
                    loginClicked = {
                        viewModel.verifyHost("mastodon", it, onShowMastodonLogin)
                    },
                    errorShown = {
                        viewModel.clearError()
                    }
                )

                else -> {}
            }
        }
    )
    // Placed outside the Crossfade, so the help button is not part of the screen animation and is
    // emitted whichever screen is showing.
    HelpButton(onHelpClicked)
    // back steps return to the first screen before leaving the flow
    BackHandler(
        onBack = {
            if (screenState.value != MastodonScreen.ACCOUNT_CONFIRMATION) {
                // Runs on every back step from a later screen, including sign-up information, so
                // the loading flag is false whenever the question screen comes back.
                viewModel.setLoading(false)
                screenState.value = MastodonScreen.ACCOUNT_CONFIRMATION
            } else {
                // The caller sees a back press only from the first screen, so leaving from
                // instance entry or sign-up information takes two presses: one to return, one to
                // exit.
                handleBackPress()
            }
        }
    )
}
