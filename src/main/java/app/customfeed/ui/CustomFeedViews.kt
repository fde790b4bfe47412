/*
 * Compose building blocks for picking custom-feed sources. LazyListScope extensions add a sticky
 * header and one keyed item that holds sources or filters, laid out either in a wrapping flow or
 * two per row. Other pieces are an RSS URL entry card, a search field, a two-tab switch and
 * shimmering placeholder boxes shown while sources load. The grid header's chevron only reports
 * taps, so the caller owns the expanded flag and must pass the new value back on the next
 * composition. Every loading placeholder paints with shimmerBrush and varies only its size, corner
 * rounding and animation distance.
 */
@file:JvmName("CustomFeedViewsKt")

package app.customfeed.ui

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.textfield.FLTextFieldDefaults
import app.ui.button.FLButtonDefaults
import app.ui.textview.FontFamilies
import app.ui.util.decorated
import com.flipboard.customFeed.AddRssFeedState
import com.flipboard.customFeed.FeedSource
import com.flipboard.customFeed.FilteredFeedSource
import com.flipboard.customFeed.SourceType
import com.flipboard.ui.core.R
import flipboard.core.R as FlipboardR
import kotlin.random.Random
import ui.button.flButtonWithLoading
import ui.button.flIconButtonRes

/**
 * Adds two lazy-list entries: a sticky header, then one item showing at most collapsedCount or
 * expandedCount sources, two per row. With the defaults and 40 sources the item shows 15 when
 * collapsed and 30 when expanded. With 10 sources it shows all 10 either way. isSelectable and
 * onSourceClick are passed unchanged to each source's Item.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.sourceFlowTwoColumnGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    isSelectable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int = 15,
    expandedCount: Int = 30,
    onExpandClicked: (() -> Unit)?,
    emptyText: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    // The whole header row is clickable only when onExpandClicked is non-null, so tapping the
    // title toggles expansion the same way the chevron does.
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandClicked != null) { onExpandClicked?.invoke() }
                .background(colorResource(R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left over after the trailing chevron or
            // spacer.
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.Headers.headerLarge,
            )
            if (onExpandClicked != null) {
                ShowMoreExpandableButton(isExpanded, onExpandClicked)
                Spacer(Modifier.width(8.dp))
            } else {
                // Without an expand callback, a 32dp spacer takes the trailing slot where the
                // chevron would be.
                Spacer(Modifier.width(32.dp))
            }
        }
    }

    // take returns the whole list when the count exceeds its size and an empty list for zero. A
    // negative count throws.
    val sources = feedSources.take(if (isExpanded) expandedCount else collapsedCount)
    // A non-empty list is keyed by its hashCode, so the item gets a new key whenever the shown
    // sources change, including on expand or collapse. An empty list gets a fresh random string
    // key each time this LazyListScope content runs.
    item(key = if (sources.isEmpty()) "sources-" + Random.nextInt() else sources.hashCode()) {
        if (sources.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // two sources per row, a lone last source gets an empty half
                sources.windowed(2, 2, true).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        // With partialWindows true, five sources give the rows [a,b], [c,d], [e],
                        // so row[0] always exists and only the last row can hold a single source.
                        row[0].Item(
                            Modifier
                                .weight(1f)
                                .padding(4.dp),
                            isSelectable,
                            onSourceClick,
                        )
                        if (row.size == 2) {
                            row[1].Item(
                                Modifier
                                    .weight(1f)
                                    .padding(4.dp),
                                isSelectable,
                                onSourceClick,
                            )
                        } else {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else if (!emptyText.isNullOrEmpty()) {
            // Shown only for an empty list. When emptyText is null or empty, the item is still
            // emitted but draws nothing.
            Text(
                text = emptyText,
                modifier = Modifier
                    .height(64.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = colorResource(R.color.text_primary),
                textAlign = TextAlign.Center,
                style = FontFamilies.Headers.headerSmall,
            )
        }
    }
}

/**
 * Card that starts as a tappable prompt and, once tapped, becomes a URL form. The typed URL and
 * the open flag are local state, while the spinner and error text come from addRssFeedState, which
 * the caller updates after onAddSubmitted.
 */
@Composable
fun AddRssEntryItem(
    modifier: Modifier = Modifier,
    addRssFeedState: AddRssFeedState,
    initialUrlEntry: String,
    onAddSubmitted: (String) -> Unit,
) {
    // initialUrlEntry seeds the field only on first composition. Later values of the parameter are
    // ignored while this card stays composed.
    var urlEntry by remember { mutableStateOf(initialUrlEntry) }
    var isEntryOpen by remember { mutableStateOf(false) }
    // The requester is attached to the TextField below so that the LaunchedEffect further down can
    // move focus into it.
    val focusRequester = FocusRequester()
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        backgroundColor = colorResource(R.color.surface_tertiary),
        elevation = 4.dp,
    ) {
        // Nothing here closes the form after a submit. It stays open until Cancel, so the error
        // and loading state appear beside the entered URL.
        if (isEntryOpen) {
            Column(modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp)) {
                Text(
                    text = "Enter the full url for the RSS feed to add.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    color = colorResource(R.color.text_primary),
                    style = FontFamilies.Body.bodySmall,
                )
                // Both the Done and Next IME actions submit the current text, exactly as the ADD
                // FEED button does. The text is passed on as typed, with no trimming here.
                TextField(
                    value = urlEntry,
                    onValueChange = { urlEntry = it },
                    modifier = Modifier
                        .background(colorResource(R.color.surface_secondary))
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .focusRequester(focusRequester),
                    textStyle = FontFamilies.Body.bodyLarge,
                    placeholder = {
                        Text(text = "https://")
                    },
                    keyboardActions = KeyboardActions(
                        onDone = { onAddSubmitted(urlEntry) },
                        onNext = { onAddSubmitted(urlEntry) },
                    ),
                    singleLine = true,
                    maxLines = 1,
                    colors = FLTextFieldDefaults.colorsPrimaryTextField,
                )
                // Copied to a local so the null check smart-casts for the Text below.
                val errorMessage = addRssFeedState.errorMessage
                if (errorMessage != null) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        color = colorResource(FlipboardR.color.brand_red),
                        style = FontFamilies.Body.bodySmall,
                    )
                }
                Row(Modifier.fillMaxWidth()) {
                    // Cancel passes false where ADD FEED passes isLoading, so it never shows a
                    // spinner. It only hides the form and keeps the typed URL for the next
                    // opening.
                    flButtonWithLoading(
                        "CANCEL",
                        MaterialTheme.typography.button,
                        { isEntryOpen = false },
                        Modifier
                            .height(44.dp)
                            .weight(1f),
                        false,
                        colors = FLButtonDefaults.outlinedButtonColors(),
                        padding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    )
                    // The weighted spacer splits the row into equal thirds: Cancel on the left, an
                    // empty gap in the middle, ADD FEED on the right.
                    Spacer(
                        Modifier
                            .height(44.dp)
                            .weight(1f)
                    )
                    flButtonWithLoading(
                        "ADD FEED",
                        MaterialTheme.typography.button,
                        { onAddSubmitted(urlEntry) },
                        Modifier
                            .height(44.dp)
                            .weight(1f),
                        addRssFeedState.isLoading,
                        size = 16.dp,
                        colors = FLButtonDefaults.outlinedButtonColors(),
                        padding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
                    )
                }
            }
            // Keyed on Unit, this runs once each time the open branch enters composition, after
            // the TextField carrying focusRequester exists. The URL field therefore takes focus as
            // soon as the form opens.
            LaunchedEffect(Unit) {
                focusRequester.requestFocus()
            }
        } else {
            // Collapsed state: the whole prompt row is the tap target that opens the form.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .decorated()
                    .clickable { isEntryOpen = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Not seeing the RSS feed you want? Tap here to add one.",
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .align(Alignment.CenterVertically),
                    color = colorResource(R.color.text_primary),
                    textAlign = TextAlign.Start,
                    style = FontFamilies.Body.bodyLarge,
                )
            }
        }
    }
}

@Composable
fun DashRectActionButton(
    actionIcon: ImageVector,
    actionName: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Resolved outside drawBehind because colorResource is composable and cannot be called from
    // the draw lambda.
    val borderColor = colorResource(FlipboardR.color.brand_red)
    // The outline is 6 pixels wide, with dashes of 16 pixels drawn and 8 skipped. These are raw
    // pixels, not dp. drawRoundRect gets no corner radius, so the corners are square. The stroke
    // is centred on the box edge, so half of it lies outside the bounds.
    Box(
        modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = onClick,
            )
            .drawBehind {
                // dashed outline around the button
                drawRoundRect(
                    color = borderColor,
                    style = Stroke(
                        width = 6f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 8f)),
                    ),
                )
            }
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = actionIcon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colorResource(R.color.text_primary),
            )
            // Kotlin's uppercase() is locale-invariant, so the label reads the same in every
            // device language.
            Text(
                text = actionName.uppercase(),
                color = colorResource(R.color.text_primary),
                maxLines = 1,
                style = FontFamilies.Headers.headerSmall,
            )
        }
    }
}

/**
 * Website placeholder: 32dp tall at the caller's width. clip comes before background, so the
 * default 1000 shimmer is painted inside the 8dp rounded shape.
 */
@Composable
fun DomainLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(8.dp))
            .background(shimmerBrush())
    )
}

/**
 * Text field with an optional error caption beneath it. The modifier goes to the surrounding
 * Column, and the TextField itself gets no size modifier.
 */
@Composable
fun FeedFieldEntry(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = FontFamilies.Body.bodySmall,
    colors: TextFieldColors = FLTextFieldDefaults.colorsPrimaryTextField,
    showError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    focusRequester: FocusRequester = FocusRequester(),
    onFocusChanged: (FocusState) -> Unit = {},
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    Column(modifier = modifier) {
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .onFocusChanged(onFocusChanged)
                .focusRequester(focusRequester),
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                if (placeholder != null) {
                    // The placeholder slot is always supplied, so a null placeholder gives an
                    // empty slot rather than no slot.
                    Text(text = placeholder, style = textStyle)
                }
            },
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors,
        )
        // The caption needs both conditions. showError false hides a non-null errorText, and
        // showError true with a null errorText shows nothing.
        if (showError && errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(8.dp),
                color = colorResource(FlipboardR.color.brand_red),
                style = MaterialTheme.typography.caption,
            )
        }
    }
}

/**
 * Fixed two-tab switch 300dp wide: index 0 is Following and index 1 is Recommended, chosen by
 * showRecommended.
 */
@Composable
fun FollowingOrRecommendedTextSwitch(
    showRecommended: Boolean = false,
    onSwitchClicked: () -> Unit = {},
) {
    val titles = listOf("Following", "Recommended")
    TabRow(
        selectedTabIndex = if (showRecommended) 1 else 0,
        modifier = Modifier
            .width(300.dp)
            .height(48.dp),
        backgroundColor = colorResource(R.color.surface_primary),
        contentColor = colorResource(FlipboardR.color.brand_red),
    ) {
        val selectedIndex = if (showRecommended) 1 else 0
        titles.forEachIndexed { index, title ->
            Tab(
                selected = selectedIndex == index,
                onClick = {
                    if (selectedIndex != index) {
                        // Tapping the already selected tab does nothing. Tapping the other tab
                        // calls onSwitchClicked with no argument, so the caller must flip
                        // showRecommended itself.
                        onSwitchClicked()
                    }
                },
                modifier = Modifier,
                text = { Text(text = title) },
            )
        }
    }
}

/**
 * Magazine placeholder. weight(1f) from RowScope makes two calls in one Row split its width
 * evenly. It uses a shimmer distance of 500 on a 96dp-tall box.
 */
@Composable
fun RowScope.MagazineLoadingItem() {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(96.dp)
            .weight(1f)
            .background(shimmerBrush(targetValue = 500f))
    )
}

/**
 * Profile placeholder: the same size rules as DomainLoadingItem, but 36dp corners on a 32dp-tall
 * box give fully rounded ends.
 */
@Composable
fun ProfileLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .clip(RoundedCornerShape(36.dp))
            .background(shimmerBrush())
    )
}

/**
 * Rounded, single-line search field. Its text is owned by the caller through searchBarText and
 * onValueChanged.
 */
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    searchBarText: String,
    onValueChanged: (String) -> Unit,
    onClearClicked: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    TextField(
        value = searchBarText,
        onValueChange = onValueChanged,
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                // the enter key closes the keyboard
                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The check matches both key-down and key-up events. Returning true consumes
                    // Enter so the field never receives it, while every other key returns false
                    // and passes through.
                    focusManager.clearFocus()
                    true
                } else {
                    false
                }
            },
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        placeholder = {
            Text(
                text = stringResource(R.string.search_for_a_topic_or_domain_placeholder)
            )
        },
        leadingIcon = {
            Icon(
                painter = painterResource(R.drawable.ic_magnifying_glass),
                contentDescription = null,
            )
        },
        trailingIcon = {
            AnimatedVisibility(visible = searchBarText.isNotEmpty()) {
                // Visible only while there is text. onClearClicked must reset searchBarText for
                // the icon to fade out again.
                Icon(
                    painter = painterResource(R.drawable.ic_close),
                    contentDescription = null,
                    modifier = Modifier.clickable { onClearClicked() },
                )
            }
        },
        keyboardOptions = KeyboardOptions(
            autoCorrect = false,
            imeAction = ImeAction.Search,
        ),
        keyboardActions = KeyboardActions(onSearch = {
            focusManager.clearFocus()
        }),
        singleLine = true,
        shape = RoundedCornerShape(50.dp),
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(R.color.surface_primary_reverse_emphasis),
            backgroundColor = colorResource(R.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/**
 * Chevron whose angle animates between -90 and 90 degrees, a half turn, when expanded changes.
 * updateTransition retargets smoothly if the flag flips mid-animation.
 */
@Composable
fun ShowMoreExpandableButton(
    expanded: Boolean,
    onExpandClicked: () -> Unit,
) {
    val transition = updateTransition(targetState = expanded, label = "Show more transition")
    val rotation by transition.animateFloat(label = "Show more animation") { isExpanded ->
        if (isExpanded) 90f else -90f
    }
    flIconButtonRes(
        FlipboardR.drawable.ic_chevron,
        onExpandClicked,
        Modifier
            .rotate(rotation)
            .size(24.dp),
    )
}

/**
 * Scrollable loading skeleton with one titled section for each SourceType found in sourceTypes.
 * Sections always appear in the order Topics, Websites, Magazines, Profiles, whatever the order of
 * the list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SourcesLoadingContent(
    itemCount: Int = 15,
    widthRange: IntRange = 50..100,
    magazineCount: Int = 15,
    profileCount: Int = 15,
    sourceTypes: List<SourceType> = listOf(
        SourceType.Topic,
        SourceType.Domain,
        SourceType.Magazine,
        SourceType.Profile,
    ),
) {
    // random placeholder widths, picked once
    val widths by remember {
        // Widths are drawn once from widthRange, inclusive at both ends, and remember has no keys.
        // Later changes to itemCount or widthRange therefore do not redraw them. With the
        // defaults, each width is 50 to 100 dp.
        mutableStateOf(List(itemCount) { widthRange.random() })
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    ) {
        if (sourceTypes.contains(SourceType.Topic)) {
            Text(
                text = "Topics",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.Headers.headerLarge,
            )
            // Topic chips wrap in a FlowRow, and placeholder i uses widths[i].
            FlowRow(modifier = Modifier.padding(16.dp)) {
                repeat(itemCount) { index ->
                    TopicLoadingItem(widths[index].dp)
                }
            }
        }
        if (sourceTypes.contains(SourceType.Domain)) {
            Text(
                text = "Websites",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.Headers.headerLarge,
            )
            // Websites reuse TopicLoadingItem with the same widths list, so this section repeats
            // the topic section's shapes exactly.
            FlowRow(modifier = Modifier.padding(16.dp)) {
                repeat(itemCount) { index ->
                    TopicLoadingItem(widths[index].dp)
                }
            }
        }
        if (sourceTypes.contains(SourceType.Magazine)) {
            Text(
                text = "Magazines",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.Headers.headerLarge,
            )
            // Integer division: the default of 15 gives 7 rows, or 14 placeholders, because an odd
            // count drops its last one.
            val rowCount = magazineCount / 2
            Box(modifier = Modifier.padding(16.dp)) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    repeat(rowCount) {
                        Row(modifier = Modifier.fillMaxWidth()) {
                            MagazineLoadingItem()
                            MagazineLoadingItem()
                        }
                    }
                }
            }
        }
        if (sourceTypes.contains(SourceType.Profile)) {
            Text(
                text = "Profiles",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.Headers.headerLarge,
            )
            FlowRow(modifier = Modifier.padding(16.dp)) {
                // Profile i also takes widths[i], which holds itemCount entries, so the pill
                // shapes line up with the topic widths.
                repeat(profileCount) { index ->
                    ProfileLoadingItem(widths[index].dp)
                }
            }
        }
    }
}

/**
 * Topic placeholder: with no clip the corners stay square. The shimmer distance of 2000, twice the
 * default, stretches the gradient over a longer run in the same second.
 */
@Composable
fun TopicLoadingItem(width: Dp) {
    Box(
        modifier = Modifier
            .padding(4.dp)
            .height(32.dp)
            .width(width)
            .background(shimmerBrush(targetValue = 2000f))
    )
}

/**
 * Filter grid: the header appears only with headerText and is not clickable. When collapsed, at
 * most collapsedCount filters are shown, and expanding shows every filter with no upper cap. An
 * optional add button leads the flow.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.filterFlowGrid(
    headerText: String?,
    feedFilters: List<FilteredFeedSource>,
    isSelectable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int = 10,
    onExpandClicked: (() -> Unit)?,
    onFilterClick: (FilteredFeedSource, Boolean) -> Unit,
    onAddClicked: (() -> Unit)? = null,
) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null headerText the sticky header is an empty full-width row, and the chevron
            // cannot appear even when onExpandClicked is set.
            if (headerText != null) {
                Text(
                    text = headerText,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                    color = colorResource(R.color.text_primary),
                    style = FontFamilies.Headers.headerLarge,
                )
                if (onExpandClicked != null) {
                    ShowMoreExpandableButton(isExpanded, onExpandClicked)
                    Spacer(Modifier.width(8.dp))
                }
            }
        }
    }

    // With 25 filters and the default of 10, collapsed shows 10 and expanded shows all 25.
    val filters = if (!isExpanded) feedFilters.take(collapsedCount) else feedFilters
    // Uses the same key scheme as the source grids. The item is emitted even when filters is
    // empty, so the add button can still appear on its own.
    item(key = if (filters.isEmpty()) "filterSources-" + Random.nextInt() else filters.hashCode()) {
        FlowRow(modifier = Modifier.padding(16.dp)) {
            // When a callback is given, the add button always comes first in the flow, before any
            // filter.
            if (onAddClicked != null) {
                DashRectActionButton(
                    actionIcon = Icons.Default.Add,
                    actionName = stringResource(FlipboardR.string.add_button),
                    modifier = Modifier.padding(4.dp),
                    onClick = onAddClicked,
                )
            }
            filters.forEach { filter ->
                filter.Item(Modifier.padding(4.dp), isSelectable, onFilterClick)
            }
        }
    }
}

/**
 * Returns a diagonal LightGray gradient whose end point slides from the origin to (targetValue,
 * targetValue) pixels over one second and back again. showShimmer false returns a fully
 * transparent brush instead.
 */
@Composable
fun shimmerBrush(
    showShimmer: Boolean = true,
    targetValue: Float = 1000f,
): Brush {
    return if (showShimmer) {
        // Alpha 0.6 at both ends and 0.2 in the middle draws a fainter band between two denser
        // edges.
        val shimmerColorShades =
            listOf(
                Color.LightGray.copy(alpha = 0.6f),
                Color.LightGray.copy(alpha = 0.2f),
                Color.LightGray.copy(alpha = 0.6f),
            )
        // The transition exists only in the showShimmer branch. Toggling showShimmer adds or
        // removes it from composition, and the animation restarts from 0.
        val transition = rememberInfiniteTransition(label = "rememberLoadingTransition")
        // RepeatMode.Reverse runs 0 to targetValue in 1000ms, then back to 0 in another 1000ms,
        // with no jump between cycles.
        val translateAnimation =
            transition.animateFloat(
                initialValue = 0f,
                targetValue = targetValue,
                animationSpec =
                    infiniteRepeatable(
                        animation = tween(durationMillis = 1000),
                        repeatMode = RepeatMode.Reverse,
                    ),
                label = "loadingAnimation",
            )
        // The value is read during composition, so the calling composable recomposes on every
        // animation frame. With the default Clamp tile mode, pixels past the end point take the
        // last colour. At the far end of a 1000 run, a 32dp box sees only the start of the
        // gradient.
        Brush.linearGradient(
            colors = shimmerColorShades,
            start = Offset.Zero,
            end = Offset(x = translateAnimation.value, y = translateAnimation.value),
        )
    } else {
        // Start and end coincide and both colours are transparent, so nothing visible is painted.
        Brush.linearGradient(
            colors =
                listOf(
                    Color.Transparent,
                    Color.Transparent,
                ),
            start = Offset.Zero,
            end = Offset.Zero,
        )
    }
}

/**
 * Same header, count cap, key and empty-text rules as sourceFlowTwoColumnGrid, but the sources
 * wrap at their own widths instead of sitting two per row.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
fun LazyListScope.sourceFlowGrid(
    headerText: String,
    feedSources: List<FeedSource>,
    isSelectable: Boolean,
    isExpanded: Boolean,
    collapsedCount: Int = 15,
    expandedCount: Int = 30,
    onExpandClicked: (() -> Unit)?,
    emptyText: String? = null,
    onSourceClick: (FeedSource, Boolean) -> Unit,
) {
    stickyHeader {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = onExpandClicked != null) { onExpandClicked?.invoke() }
                .background(colorResource(R.color.surface_primary)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = headerText,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                color = colorResource(R.color.text_primary),
                style = FontFamilies.Headers.headerLarge,
            )
            if (onExpandClicked != null) {
                ShowMoreExpandableButton(isExpanded, onExpandClicked)
                Spacer(Modifier.width(8.dp))
            } else {
                Spacer(Modifier.width(32.dp))
            }
        }
    }

    val sources = feedSources.take(if (isExpanded) expandedCount else collapsedCount)
    item(key = if (sources.isEmpty()) "sources-" + Random.nextInt() else sources.hashCode()) {
        if (sources.isNotEmpty()) {
            // Each source is measured at its own width, and FlowRow starts a new line when the
            // next one does not fit in what remains of the current line.
            FlowRow(modifier = Modifier.padding(16.dp)) {
                sources.forEach { source ->
                    source.Item(Modifier.padding(4.dp), isSelectable, onSourceClick)
                }
            }
        } else if (!emptyText.isNullOrEmpty()) {
            Text(
                text = emptyText,
                modifier = Modifier
                    .height(64.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = colorResource(R.color.text_primary),
                textAlign = TextAlign.Center,
                style = FontFamilies.Headers.headerSmall,
            )
        }
    }
}
