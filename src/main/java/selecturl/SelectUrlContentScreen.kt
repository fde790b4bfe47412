/*
 * Shows a screen where the user enters a web address or search text, loads it in an embedded web
 * view and confirms the page's address. Submitted text goes through toSearchOrUrl into
 * currentUrlState, which makes WebViewContainer show WebContent. Address changes reported by the
 * page come back through normalizeUrl into both the text field and typedTextState. The check
 * button hands typedTextState to onWebsiteSelected, so it returns the last address the web view
 * reported, not the raw typed text.
 */
package selecturl

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.input.ImeAction
import com.flipboard.ui.core.R
import okhttp3.HttpUrl
import ui.button.flIconButton
import ui.webview.WebContent

/**
 * Holds all screen state in three strings: the text shown in the field, the address the web view
 * loads, and the address the check button returns.
 */
@Composable
internal fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit,
) {
    // Null until WebContent hands over its view; it is kept only so the clear action can wipe the
    // browsing history.
    var webViewState by remember { mutableStateOf<WebView?>(null) }

    var searchTextState by remember { mutableStateOf("") }
    // Changes only on submit and on clear, so typing alone never reloads the page.
    var currentUrlState by remember { mutableStateOf("") }
    // Set only by the web view callbacks and by clear, never by typing, so it tracks what the page
    // actually loaded.
    var typedTextState by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TopBar(
            searchText = searchTextState,
            typedText = typedTextState,
            onSubmit = {
                currentUrlState = searchTextState.toSearchOrUrl()
            },
            onValueChange = { searchTextState = it },
            onClearClick = {
                searchTextState = ""
                currentUrlState = ""
                typedTextState = ""
                webViewState?.clearHistory()
            },
            onDoneClick = {
                val url = typedTextState
                onWebsiteSelected.invoke(url)
            },
            onBackClick = onDismissClick
        )

        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider_tertiary),
            thickness = 1.dp
        )
        // The weight gives the web view all the height left below the top bar and divider.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = true)
        ) {
            // Both callbacks normalize first, so a null address or "about:blank" empties the field
            // and typedTextState. That hides the clear button and disables the check button.
            WebViewContainer(
                url = currentUrlState,
                onWebViewCreated = { webView ->
                    webViewState = webView
                },
                onUrlChange = { url ->
                    val newUrl = url.normalizeUrl()
                    typedTextState = newUrl
                    searchTextState = newUrl
                },
                onSearchChange = { search ->
                    val newSearchTextState = search.normalizeUrl()
                    typedTextState = newSearchTextState
                    searchTextState = newSearchTextState
                }
            )
        }
    }
}

/**
 * Lays out the back button, the single-line input field and the check button in one row, and
 * focuses the field when the row first appears.
 */
@Composable
private fun TopBar(
    searchText: String,
    typedText: String,
    onSubmit: () -> Unit,
    onValueChange: (String) -> Unit,
    onClearClick: () -> Unit,
    onDoneClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Remembered so the same requester is attached to the field and used by the launched effect
    // below.
    val focusRequester = remember { FocusRequester() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp, horizontal = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        flIconButton(
            Icons.Filled.ArrowBack,
            onBackClick,
            color = colorResource(R.color.text_primary)
        )

        TextField(
            value = searchText,
            onValueChange = onValueChange,
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f)
                .onKeyEvent { key ->
                    val keyCode = key.nativeKeyEvent.keyCode
                    // A hardware Enter key submits the same way as the keyboard's search action;
                    // returning true consumes the event.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        onSubmit()
                        focusManager.clearFocus()
                        true
                    } else {
                        // Every other key is left unhandled so the field still receives normal
                        // typing.
                        false
                    }
                },
            textStyle = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
            placeholder = { Text(text = stringResource(R.string.select_url_placeholder)) },
            trailingIcon = {
                // The clear button is only shown once there is text to clear
                AnimatedVisibility(visible = searchText.isNotEmpty()) {
                    flIconButton(
                        Icons.Filled.Clear,
                        onClearClick,
                        color = colorResource(R.color.text_primary)
                    )
                }
            },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    onSubmit()
                    focusManager.clearFocus()
                }
            ),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.surface_primary_reverse_emphasis),
                backgroundColor = colorResource(R.color.surface_secondary),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )

        // Stays disabled until a page has reported a non-empty address, because typedText is never
        // set from typing.
        flIconButton(
            Icons.Outlined.Check,
            onDoneClick,
            enabled = typedText.isNotEmpty(),
            color = colorResource(R.color.text_primary)
        )
    }
    // Keyed on Unit, so it runs once when TopBar enters composition, after the focusRequester
    // modifier has been attached.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

/**
 * Composes WebContent only while url is non-empty, so clearing the address removes the web view
 * from the screen.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onUrlChange: (String) -> Unit,
    onSearchChange: (String) -> Unit
) {
    AnimatedVisibility(visible = url.isNotEmpty()) {
        WebContent(
            url = url,
            onWebViewCreated = onWebViewCreated,
            onUrlChange = onUrlChange,
            onSearchChange = onSearchChange
        )
    }
}

/**
 * Returns an empty string if the URL is null, empty or "about:blank",
 * otherwise the URL itself.
 */
private fun String?.normalizeUrl(): String {
    // A blank page counts as no address, which keeps the check button disabled.
    if (this.isNullOrEmpty() || this == "about:blank") return ""
    return this
}

/**
 * Returns the text as an https URL if it forms a valid web URL,
 * otherwise a Google search URL for the text.
 */
private fun String.toSearchOrUrl(): String {
    // For example, "cats and dogs" gets the https prefix, cannot match as a whole URL because of
    // its spaces, and so becomes a search URL with q set to the trimmed text.
    val trimmedString = trim()
    val urlString = if (!trimmedString.contains("://")) { "https://$trimmedString" } else trimmedString
    val matcher = Patterns.WEB_URL.matcher(urlString)

    // Requiring the match to equal the whole string rejects input that only contains a URL
    // somewhere inside other text.
    return if (matcher.find() && matcher.group() == urlString) {
        urlString
    } else {
        // Searches for the trimmed text without the added prefix; HttpUrl encodes the spaces and
        // symbols in the query value.
        HttpUrl.Builder()
            .scheme("https")
            .host("www.google.com")
            .addPathSegment("search")
            .addQueryParameter("q", trimmedString)
            .build().toString()
    }
}
