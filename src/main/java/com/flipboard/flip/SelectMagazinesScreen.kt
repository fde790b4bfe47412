/*
 * Draws the sheet for flipping an item into a magazine: a top bar with a close action, a caption
 * row, and a searchable, sortable list of the user's magazines with an entry for creating a new
 * one. Apart from the search text, the screen holds no data and hands every user action back
 * through callbacks. It renders allMagazines and the sort type exactly as passed in, so any
 * ordering or filtering by query has to come from the caller. One LazyListState is created at the
 * top and shared by the list and the search bar, so clearing the search can scroll the list back
 * to the start. The sort menu's open state lives inside MagazineList, and each row builds its
 * thumbnail, relative timestamp and privacy label from its own Magazine.
 */
package com.flipboard.flip

import android.annotation.SuppressLint
import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.data.models.Magazine
import app.ui.textview.TextStyles
import app.util.getRelativeTime
import app.util.toSeconds
import avatar.UserAvatar
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import mentionmodel.MentionTextState
import richtext.MentionsText
import ui.button.flIconButton
import ui.button.flIconButtonRes

/**
 * Border width for the thumbnail images
 */
private val _THUMBNAIL_BORDER_WIDTH = 2.dp

/**
 * Corner radius for the thumbnail images
 */
private val _THUMBNAIL_RADIUS = 8.dp

/**
 * Entry point of the screen, laid out top to bottom as top bar, caption row, then MagazineList.
 * MagazineList takes all remaining height through its weight inside this Column. Each callback is
 * forwarded unchanged except the query callback, which is wrapped so the local search text stays
 * in step with what is reported.
 */
@Composable
fun SelectMagazinesScreen(
    currentMagazineSortType: MagazinePickerViewModel.SortType,
    allMagazines: List<Magazine>,
    userName: String,
    userAvatarUrl: String?,
    mentionsString: MentionTextState,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit,
    onCloseClicked: () -> Unit
) {
    // Search text shown in the field, kept here instead of read back from the caller. The field
    // therefore updates on each keystroke even though the callback only informs the caller. It is
    // held with remember, so it lasts only while this composable stays in composition.
    var magazineQuery by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Remembered here so the LazyColumn and the search bar's clear action both work on the
        // same scroll state.
        val listState = rememberLazyListState()
        TopBar(onCloseClicked = onCloseClicked)
        AddCaptionButton(
            mentionsString = mentionsString,
            userName = userName,
            userAvatarUrl = userAvatarUrl,
            onAddCaptionClicked = onAddCaptionClicked,
            onClearCaptionClicked = onClearCaptionClicked,
        )
        // The query lambda first notifies the caller and then updates magazineQuery. On the next
        // recomposition the field, the no-results check and the create entry all see the new text.
        // For example, typing "a" into an empty field sends "a" upward, and the create entry then
        // disappears.
        MagazineList(
            searchText = magazineQuery,
            sortType = currentMagazineSortType,
            magazines = allMagazines,
            listState = listState,
            onUpdateMagazineQuery = { queryString ->
                onUpdateMagazineQuery(queryString)
                magazineQuery = queryString
            },
            onUpdateMagazineSortType = onUpdateMagazineSortType,
            onMagazineSelected = onMagazineSelected,
            onNewMagazineClicked = onNewMagazineClicked,
        )
    }
}

/**
 * Row with the close icon on the left and the title taking the rest of the width. Because of the
 * title's weight, the close button keeps its natural size and a long title wraps within the
 * remaining space. The title is uppercased in code, whatever case the resource uses.
 */
@SuppressLint("MissingPermission")
@Composable
private fun TopBar(onCloseClicked: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        flIconButton(
            imageVector = Icons.Outlined.Close,
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            onClick = { onCloseClicked() },
        )
        Text(
            text = stringResource(id = flipboard.core.R.string.action_sheet_flip_item_into_magazine).uppercase(),
            modifier = Modifier
                .weight(1f, fill = true)
                .padding(horizontal = 12.dp),
            color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            style = TextStyles.Title.regular,
        )
    }
}

/**
 * Pill-shaped, single-line text field that holds no text of its own. Its value comes from
 * searchText and each edit goes to onUpdateMagazineQuery, so the field only changes once the
 * parent recomposes with the new value. Both the hardware Enter key and the keyboard's Search
 * action just clear focus, which hides the keyboard and triggers no separate search step.
 */
@Composable
private fun SearchBar(
    modifier: Modifier = Modifier,
    searchText: String,
    listState: LazyListState,
    onUpdateMagazineQuery: (String) -> Unit,
    onClearSearch: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    val coroutineScope = rememberCoroutineScope()
    // Both indicator colors are transparent, which hides the usual underline so that only the
    // rounded background marks the field.
    TextField(
        value = searchText,
        onValueChange = onUpdateMagazineQuery,
        modifier = modifier
            .wrapContentHeight()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .onKeyEvent { event ->
                // The enter key closes the keyboard by dropping focus
                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                    focusManager.clearFocus()
                    // Returning true marks Enter as consumed; every other key returns false and is
                    // handled normally. The check ignores the event type, so both the press and
                    // the release of Enter clear focus.
                    true
                } else {
                    false
                }
            },
        colors = TextFieldDefaults.textFieldColors(
            textColor = colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse_emphasis),
            placeholderColor = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
            backgroundColor = colorResource(id = com.flipboard.ui.core.R.color.surface_tertiary),
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
        shape = RoundedCornerShape(50.dp),
        textStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        placeholder = {
            Text(text = stringResource(id = flipboard.core.R.string.search))
        },
        leadingIcon = {
            Icon(imageVector = Icons.Default.Search, contentDescription = null)
        },
        trailingIcon = {
            AnimatedVisibility(visible = searchText.isNotEmpty()) {
                // Shown only while there is text. A tap resets the query through onClearSearch and
                // then launches scrollToItem(0) in the remembered scope, because scrolling is a
                // suspend call and cannot run directly in the click handler.
                IconButton(
                    onClick = {
                        onClearSearch()
                        coroutineScope.launch { listState.scrollToItem(0) }
                    }
                ) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
        },
        singleLine = true,
    )
}

/**
 * Caption row made of avatar, one line of caption text and a clear button. A tap anywhere on the
 * row, including on the text itself, calls onAddCaptionClicked.
 */
@Composable
private fun AddCaptionButton(
    mentionsString: MentionTextState,
    userName: String,
    userAvatarUrl: String?,
    onAddCaptionClicked: () -> Unit,
    onClearCaptionClicked: () -> Unit
) {
    // An empty caption shows the placeholder text instead
    val captionText = if (mentionsString.text.isEmpty()) {
        // The placeholder is wrapped in a new MentionTextState so both branches hand MentionsText
        // the same type.
        MentionTextState(stringResource(id = flipboard.core.R.string.flip_compose_caption_placeholder_with_image_text))
    } else {
        mentionsString
    }
    // One shape is shared by the border, the clip and the Surface, so their outlines match.
    val shape = RoundedCornerShape(40.dp)
    // Padding comes before the border, so the 12dp margin stays outside the outline. Clip comes
    // before clickable, so the touch ripple is cut to the rounded shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 12.dp)
            .border(
                width = 2.dp,
                color = colorResource(id = com.flipboard.ui.core.R.color.border_stroke),
                shape = shape
            )
            .clip(shape)
            .clickable { onAddCaptionClicked() },
        shape = shape,
        elevation = 0.dp,
        color = colorResource(id = com.flipboard.ui.core.R.color.surface_primary),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            UserAvatar(40.dp, userName, userAvatarUrl)
            Spacer(modifier = Modifier.size(8.dp))
            // The third argument is an empty lambda, so that parameter does nothing here. Taps on
            // the text go through onClick to the same onAddCaptionClicked as the row. maxLines = 1
            // keeps long captions to a single line.
            MentionsText(
                Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f),
                captionText,
                {},
                TextStyles.Body.regular,
                maxLines = 1,
                onClick = { onAddCaptionClicked() },
            )
            Spacer(modifier = Modifier.size(8.dp))
            // Visibility follows mentionsString, not the displayed captionText. While the
            // placeholder is showing, the caption is really empty, so the button is hidden and
            // there is nothing to clear.
            AnimatedVisibility(visible = mentionsString.text.isNotEmpty()) {
                IconButton(
                    modifier = Modifier.align(Alignment.CenterVertically),
                    onClick = onClearCaptionClicked,
                ) {
                    Icon(imageVector = Icons.Default.Close, contentDescription = null)
                }
            }
        }
    }
}

/**
 * Declared on ColumnScope so it can call weight(1f) against the screen's Column and take whatever
 * height the top bar and caption row leave. It owns only the sort-menu flag; the query, sort type
 * and magazine list all come from above.
 */
@Composable
private fun ColumnScope.MagazineList(
    searchText: String,
    sortType: MagazinePickerViewModel.SortType,
    magazines: List<Magazine>,
    listState: LazyListState,
    onUpdateMagazineQuery: (String) -> Unit,
    onUpdateMagazineSortType: (MagazinePickerViewModel.SortType) -> Unit,
    onMagazineSelected: (Magazine) -> Unit,
    onNewMagazineClicked: () -> Unit
) {
    // Computed once per composition and used twice below: to decide on the no-results row and to
    // decide whether the create entry is shown.
    val isSearchTextEmpty = searchText.isEmpty()
    // Local state only, so the menu starts closed again whenever this composable re-enters
    // composition.
    var isSortMenuExpanded by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f, fill = true)
    ) {
        // The header joins the section title and the current sort label through the
        // string_colon_string format resource, then uppercases the result. MagazineHeader
        // uppercases it again, which changes nothing. The 16dp height modifier goes to the spacer
        // inside MagazineHeader, not to the text.
        MagazineHeader(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .align(Alignment.Start),
            contentModifier = Modifier.height(16.dp),
            text = String.format(
                stringResource(id = flipboard.core.R.string.string_colon_string),
                stringResource(id = flipboard.core.R.string.content_guide_magazine_list_my_magazines_section_title),
                getMagazineSortTypeDisplayText(sortType)
            ).uppercase()
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the field stretch, while the sort button keeps its 24dp box and the
            // fixed 4dp and 16dp gaps around it.
            SearchBar(
                modifier = Modifier.weight(1f),
                searchText = searchText,
                listState = listState,
                onUpdateMagazineQuery = { value -> onUpdateMagazineQuery(value) },
                onClearSearch = { onUpdateMagazineQuery("") },
            )
            Spacer(modifier = Modifier.width(4.dp))
            // The DropdownMenu sits in the same Box as the sort icon, so the menu opens anchored
            // to that icon. The icon toggles the flag, so a second tap closes the menu.
            Box(modifier = Modifier.size(24.dp)) {
                flIconButtonRes(
                    iconRes = flipboard.core.R.drawable.ic_sort,
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    onClick = { isSortMenuExpanded = !isSortMenuExpanded },
                )
                DropdownMenu(
                    expanded = isSortMenuExpanded,
                    onDismissRequest = { isSortMenuExpanded = false },
                ) {
                    // One entry for each SortType value, in declaration order. Picking one reports
                    // it upward and closes the menu, and the current type is shown in bold. This
                    // screen never reorders magazines itself; it only passes the choice on.
                    for (magazineSortType in MagazinePickerViewModel.SortType.values()) {
                        DropdownMenuItem(
                            onClick = {
                                onUpdateMagazineSortType(magazineSortType)
                                isSortMenuExpanded = false
                            }
                        ) {
                            Text(
                                text = getMagazineSortTypeDisplayText(magazineSortType),
                                fontWeight = if (magazineSortType == sortType) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
        // The list holds at most two items with fixed keys. A scrollToItem(0) from the search bar
        // therefore lands on the no-results row when it is present, and otherwise on the magazine
        // block.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.Top,
        ) {
            // A search without results gets an empty-state row
            if (!isSearchTextEmpty && magazines.isEmpty()) {
                // For the query "zz" with an empty list, this row appears above an empty magazine
                // block. With an empty query and an empty list it does not appear, and the tall
                // create entry shows instead.
                item(key = "empty_search") {
                    Text(text = stringResource(id = flipboard.core.R.string.no_results))
                }
            }
            // Every magazine row lives inside this single item's Column, so all rows are composed
            // and measured together rather than as separate lazy items.
            item(key = "all_magazines_list") {
                Column {
                    // The create entry appears only when there is no query. isCompact is true as
                    // soon as there is at least one magazine: with magazines the entry uses the
                    // small icon layout, and with none it shows the tall framed card.
                    if (isSearchTextEmpty) {
                        NewMagazineItem(
                            isCompact = magazines.isNotEmpty(),
                            onNewMagazineClicked = onNewMagazineClicked,
                        )
                    }
                    magazines.forEach { magazine ->
                        MagazineItem(
                            magazine = magazine,
                            onMagazineSelected = onMagazineSelected,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps each sort type to its label resource. The when has no else branch, so adding a SortType
 * value stops this from compiling until that value gets a label. It is composable because
 * stringResource needs the current composition.
 */
@Composable
private fun getMagazineSortTypeDisplayText(sortType: MagazinePickerViewModel.SortType): String =
    when (sortType) {
        MagazinePickerViewModel.SortType.MY_ORDER ->
            stringResource(id = flipboard.core.R.string.sort_toc_tiles_by_my_order)
        MagazinePickerViewModel.SortType.MOST_RECENT ->
            stringResource(id = flipboard.core.R.string.recent_searches)
        MagazinePickerViewModel.SortType.A_TO_Z ->
            stringResource(id = flipboard.core.R.string.sort_option_alphabetical_a_to_z)
        MagazinePickerViewModel.SortType.Z_TO_A ->
            stringResource(id = flipboard.core.R.string.sort_option_alphabetical_z_to_a)
    }

/**
 * Emits two siblings into the caller's Column: first a spacer sized by contentModifier, then the
 * label. The spacer therefore adds a gap above the text, and modifier applies to the text alone.
 */
@Composable
private fun MagazineHeader(
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    text: String
) {
    Spacer(modifier = contentModifier)
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
        style = TextStyles.Label.regular
    )
}

/**
 * Row that starts creating a magazine, and the whole row is the tap target. isCompact picks
 * between a tinted 56x69 icon and a 56x96 white framed box with the icon padded inside. Either one
 * is followed by a title and a one-line description.
 */
@Composable
private fun NewMagazineItem(
    isCompact: Boolean,
    onNewMagazineClicked: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onNewMagazineClicked() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (!isCompact) {
            Box(
                modifier = Modifier
                    .width(56.dp)
                    .height(96.dp)
                    .border(
                        BorderStroke(
                            _THUMBNAIL_BORDER_WIDTH,
                            colorResource(id = flipboard.core.R.color.translucent_black_12)
                        ),
                        RoundedCornerShape(_THUMBNAIL_RADIUS)
                    )
                    .background(
                        colorResource(id = flipboard.core.R.color.white),
                        RoundedCornerShape(_THUMBNAIL_RADIUS)
                    )
                    .clip(RoundedCornerShape(_THUMBNAIL_RADIUS)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(id = flipboard.core.R.drawable.create_new_magazine),
                    contentDescription = "",
                    modifier = Modifier.padding(14.dp),
                    tint = colorResource(id = flipboard.core.R.color.gray_medium),
                )
            }
        } else {
            // The 56x69 size matches MagazineThumbnail, so in the compact form this icon lines up
            // with the magazine covers below it.
            Icon(
                painter = painterResource(id = flipboard.core.R.drawable.create_new_magazine),
                contentDescription = "",
                modifier = Modifier
                    .width(56.dp)
                    .height(69.dp),
                tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
            )
        }
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = stringResource(id = flipboard.core.R.string.create_magazine_title).uppercase(),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.small,
            )
            Text(
                text = stringResource(id = flipboard.core.R.string.create_new_magazine),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Body.small,
            )
        }
    }
}

/**
 * One row per magazine, where the whole row is the tap target and reports the magazine it was
 * built for. The right-hand column stacks the title, the relative update time and a privacy line.
 */
@Composable
private fun MagazineItem(
    magazine: Magazine,
    onMagazineSelected: (Magazine) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(12.dp)
            .clickable { onMagazineSelected(magazine) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The magazine title doubles as the image's content description.
        MagazineThumbnail(
            imageUrl = magazine.imageUrl,
            contentDescription = magazine.title,
        )
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .weight(1f, fill = true)
                .padding(horizontal = 15.dp)
        ) {
            Text(
                text = magazine.title.uppercase(),
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Title.small,
            )
            // Without a positive modification time the creation date is shown
            val timeAgoString = getRelativeTime(
                magazine.lastUpdated.takeIf { it > 0L }?.let { toSeconds(it) } ?: magazine.createdAt,
                LocalContext.current,
                false
            )
            // lastUpdated goes through toSeconds before use, while createdAt is passed as it is.
            // For example, a lastUpdated of 0 or -1 fails takeIf, so createdAt goes to
            // getRelativeTime instead. The resulting phrase is then inserted into the
            // last_updated_format resource.
            val lapsedTimeString = stringResource(flipboard.core.R.string.last_updated_format, timeAgoString)
            Text(
                text = lapsedTimeString,
                color = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                style = TextStyles.Body.small,
            )
            // Private magazines get a small lock icon before the label. Public ones get only the
            // text, with no icon or spacing.
            if (magazine.isPrivate) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Lock,
                        contentDescription = "",
                        modifier = Modifier.size(10.dp),
                        tint = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = stringResource(id = flipboard.core.R.string.magazine_private),
                        color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                        style = TextStyles.Body.small,
                    )
                }
            } else {
                Text(
                    text = stringResource(id = flipboard.core.R.string.magazine_public),
                    color = colorResource(id = com.flipboard.ui.core.R.color.text_tertiary),
                    style = TextStyles.Body.small,
                )
            }
        }
    }
}

/**
 * Draws a 56x69 cover with rounded corners. A null or empty URL shows the framed placeholder.
 * Otherwise the image is loaded asynchronously and cropped to fill the box.
 */
@Composable
private fun MagazineThumbnail(imageUrl: String?, contentDescription: String) {
    if (!imageUrl.isNullOrEmpty()) {
        AsyncImage(
            model = imageUrl,
            contentDescription = contentDescription,
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .clip(RoundedCornerShape(_THUMBNAIL_RADIUS)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )
    } else {
        // No cover image: a framed box with the small Flipboard logo
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(69.dp)
                .border(
                    BorderStroke(
                        _THUMBNAIL_BORDER_WIDTH,
                        colorResource(id = flipboard.core.R.color.translucent_black_12)
                    ),
                    RoundedCornerShape(_THUMBNAIL_RADIUS)
                )
                .background(
                    colorResource(id = com.flipboard.ui.core.R.color.surface_primary_reverse),
                    RoundedCornerShape(_THUMBNAIL_RADIUS)
                )
                .clip(RoundedCornerShape(_THUMBNAIL_RADIUS)),
            contentAlignment = Alignment.Center,
        ) {
            // align(BottomStart) overrides the Box's center alignment for this icon, placing the
            // logo in the lower-left corner, 10dp in from the edges.
            Icon(
                painter = painterResource(id = flipboard.core.R.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp),
                tint = Color.White,
            )
        }
    }
}
