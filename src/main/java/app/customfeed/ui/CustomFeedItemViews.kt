/*
 * Renders a custom-feed source as a tappable chip or card, with one composable per source type and
 * a dispatcher, Item, that picks which one to show. Each item composable keeps its own remembered
 * checked flag, seeded from expanded && selectable on first composition only, because remember has
 * no keys. A tap flips that flag only when selectable is true and then always calls onClick with
 * the current flag, so a non-selectable item reports false on every tap. While checked, Domain,
 * Profile, RssFeed and Topic items turn brand red with white text; Magazine items show a check
 * icon instead.
 */
package app.customfeed.ui

import ads.toFormattedTopicTitle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.textview.FontFamilies
import avatar.UserAvatar
import app.ui.util.scaleDownOnPress
import coil.compose.AsyncImage
import com.flipboard.customFeed.FeedSource
import com.flipboard.customFeed.SourceType
import flipboard.core.R
import ui.avatar.IconAvatar

/**
 * Maps the source's getters onto each item's parameters by source type and seeds expanded from the
 * source's selected value, so an item starts checked only if the source is selected and selectable
 * is true. The image URL goes to a different slot per type: magazineFooter, profileHandle or
 * feedUrl.
 */
@Composable
fun <T: FeedSource> T.Item(
    modifier: Modifier,
    selectable: Boolean,
    onSourceClick: (source: T, isSelected: Boolean) -> Unit
) {

    // Adapts the child callbacks, which only carry the new checked value, into the caller's
    // two-argument form by adding this source as the first argument.
    val onCheckedChange = { checked: Boolean ->
        onSourceClick(this, checked)
    }

    // Any source type not listed falls through to the empty else branch and emits nothing, so that
    // source takes no space in the layout.
    when(getSourceType()){
        SourceType.Topic -> TopicItem(
            topicName = getTitle(),
            modifier = modifier,
            selectable = selectable,
            expanded = selected,
            onClick = onCheckedChange
        )
        SourceType.Domain -> DomainItem(
            domain = getTitle(),
            modifier = modifier,
            selectable = selectable,
            expanded = selected,
            onClick = onCheckedChange
        )
        // For magazines, getAuthor fills the subtitle and getMetricsDisplay the one-line
        // description, while getImageUrl becomes the card's background image.
        SourceType.Magazine -> MagazineItem(
            magazineTitle = getTitle(),
            magazineSubtitle = getAuthor(),
            magazineDescription = getMetricsDisplay(),
            magazineFooter = getImageUrl(),
            modifier = modifier,
            selectable = selectable,
            expanded = selected,
            onClick = onCheckedChange
        )
        // For profiles, getImageUrl is passed as profileHandle, which ProfileItem hands unchanged
        // to UserAvatar.
        SourceType.Profile -> ProfileItem(
            profileName = getTitle(),
            profileHandle = getImageUrl(),
            modifier = modifier,
            profileSubtitle = getMetricsDisplay(),
            selectable = selectable,
            expanded = selected,
            onClick = onCheckedChange
        )
        // For RSS feeds, getImageUrl is passed as feedUrl, which RssFeedItem hands to IconAvatar.
        SourceType.RssFeed -> RssFeedItem(
            feedTitle = getTitle(),
            feedUrl = getImageUrl(),
            feedDescription = getMetricsDisplay(),
            modifier = modifier,
            selectable = selectable,
            expanded = selected,
            onClick = onCheckedChange
        )
        else ->{}
    }
}

/**
 * Draws a compact rounded chip with a domain icon and the domain in upper case.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun DomainItem(
    domain: String,
    modifier: Modifier = Modifier,
    selectable: Boolean = false,
    expanded: Boolean = false,
    onClick: (isSelected: Boolean) -> Unit,
) {
    // Because remember has no keys, a later change to expanded or selectable does not reset this
    // flag; only taps change it.
    var checked by remember {
        mutableStateOf(expanded && selectable)
    }

    // Turns off Material's minimum touch-target enforcement, so the clickable Surface is not
    // padded up to the minimum interactive size and the chip keeps the size of its content.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The flag is toggled before onClick runs, so the callback gets the new state. For
        // example, a selectable chip that starts unchecked reports true on the first tap and false
        // on the second.
        Surface(
            onClick = {
                if (selectable)
                    checked = !checked

                onClick(checked)
            },
            modifier = modifier.scaleDownOnPress(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(
                id = if (checked) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary,
            ),
            elevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = 12.dp,
                    vertical = 8.dp
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon tint stays text_primary whether the chip is checked or not; only the
                // background and the text color change.
                Icon(
                    painter = painterResource(id = R.drawable.ic_filter_source_domain),
                    modifier = Modifier.size(16.dp),
                    tint = colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                    contentDescription = null,
                )
                // The text is limited to one line with no ellipsis, so a long domain is clipped at
                // the chip's edge.
                Text(
                    text = domain.uppercase(),
                    modifier = Modifier.padding(start = 4.dp),
                    color = if (checked) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary),
                    maxLines = 1,
                    style = FontFamilies.ButtonStyles.buttonSmall
                )
            }
        }
    }
}

/**
 * Draws a 96dp-high card with an image background, a darkened text overlay and a check mark that
 * fades in while the card is checked.
 */
@Composable
fun MagazineItem(
    magazineTitle: String,
    magazineSubtitle: String?,
    magazineDescription: String?,
    magazineFooter: String?,
    modifier: Modifier = Modifier,
    selectable: Boolean = false,
    expanded: Boolean = false,
    onClick: (isSelected: Boolean) -> Unit,
) {
    var checked by remember {
        mutableStateOf(expanded && selectable)
    }

    // The interaction source is remembered so that clickable keeps one source across
    // recompositions. The bounded ripple stays within the card's bounds.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = ripple(bounded = true)
    // Uses the same toggle-then-report order as the other items, so onClick receives the flipped
    // value when the card is selectable.
    val onItemClick = {
        if (selectable)
            checked = !checked

        onClick(checked)
    }
    // Uses a clickable modifier rather than Surface's onClick, and leaves the Surface color at its
    // default. For that reason the check icon below is the only visible sign of selection.
    Surface(
        modifier = modifier
            .height(96.dp)
            .scaleDownOnPress()
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = onItemClick
            ),
        elevation = 4.dp,
    ) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // A null or blank URL skips the image load and shows a plain gray box. Otherwise Coil
            // loads the URL, shows surface_secondary while the image loads or if loading fails,
            // and crops the image to fill the card.
            if (!magazineFooter.isNullOrBlank()) {
                AsyncImage(
                    model = magazineFooter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    placeholder = ColorPainter(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                    error = ColorPainter(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colorResource(id = R.color.gray_light))
                )
            }

            // Box draws its children in order, so this full-size tinted Column sits over the image
            // and darkens it, which keeps the white and light-gray text readable on any picture.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        colorResource(id = R.color.image_foreground_darkening_gray_40)
                    )
                    .padding(
                        vertical = 8.dp,
                        horizontal = 12.dp
                    )
            ) {
                // The title can wrap to two lines and is ellipsized after that. The subtitle below
                // can also take two lines, and the description only one.
                Text(
                    text = magazineTitle.uppercase(),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = FontFamilies.ButtonStyles.buttonCompact
                )

                // Only null skips this line; an empty string still adds a Text element.
                if (magazineSubtitle != null)
                    Text(
                        text = magazineSubtitle,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = FontFamilies.TextStyles.caption,
                    )

                if (magazineDescription != null)
                    Text(
                        text = magazineDescription,
                        color = Color.LightGray,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = FontFamilies.TextStyles.caption
                    )
            }

            // The check icon is anchored to the bottom-end corner with 8dp padding and fades in or
            // out over 250 ms whenever the checked flag changes.
            AnimatedVisibility(
                visible = checked,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                enter = fadeIn(animationSpec = tween(250)),
                exit = fadeOut(animationSpec = tween(250)),
                content = {
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            )
        }
    }
}

/**
 * Draws a pill-shaped chip with an avatar, the profile name and an optional subtitle. The 36dp
 * corner radius makes the ends round at this chip's height.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ProfileItem(
    profileName: String,
    profileHandle: String?,
    modifier: Modifier = Modifier,
    profileSubtitle: String? = null,
    selectable: Boolean = false,
    expanded: Boolean = false,
    onClick: (isSelected: Boolean) -> Unit,
) {
    // Seeded once from expanded && selectable, the same way as in the other items; a
    // non-selectable profile always reports false.
    var checked by remember {
        mutableStateOf(expanded && selectable)
    }

    // Minimum touch-target enforcement is off here as well, so the pill is not padded up to the
    // minimum interactive size.
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentEnforcement provides false
    ) {
        Surface(
            onClick = {
                if (selectable)
                    checked = !checked

                onClick(checked)
            },
            modifier = modifier.scaleDownOnPress(),
            shape = RoundedCornerShape(36.dp),
            color = colorResource(
                id = if (checked) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar is 38dp and receives the name and the handle value passed in by the
                // caller.
                UserAvatar(
                    38.dp,
                    profileName,
                    profileHandle,
                )

                // The end padding of 16dp keeps the text clear of the pill's rounded right edge.
                Column(
                    modifier = Modifier.padding(
                        start = 4.dp,
                        end = 16.dp
                    )
                ) {
                    Text(
                        text = profileName,
                        color = if (checked) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        style = FontFamilies.ButtonStyles.buttonCompact,
                        maxLines = 1
                    )

                    // The subtitle row appears only when a subtitle is given. Its color follows
                    // the checked state just as the name's does.
                    if (profileSubtitle != null) {
                        Text(
                            text = profileSubtitle,
                            color = if (checked) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = FontFamilies.TextStyles.caption
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a full-width row with an orange RSS icon avatar, the feed title and an optional
 * description.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun RssFeedItem(
    feedTitle: String,
    feedUrl: String?,
    feedDescription: String?,
    modifier: Modifier = Modifier,
    selectable: Boolean = false,
    expanded: Boolean = false,
    onClick: (isSelected: Boolean) -> Unit,
) {
    // Seeded once from expanded && selectable; a non-selectable feed stays unchecked.
    var checked by remember {
        mutableStateOf(expanded && selectable)
    }

    CompositionLocalProvider(
        LocalMinimumInteractiveComponentEnforcement provides false
    ) {
        // fillMaxWidth is applied after the caller's modifier, so this item stretches across its
        // parent, unlike the other chips, which size to their content.
        Surface(
            onClick = {
                if (selectable)
                    checked = !checked

                onClick(checked)
            },
            modifier = modifier
                .fillMaxWidth()
                .scaleDownOnPress(),
            shape = RoundedCornerShape(8.dp),
            color = colorResource(
                id = if (checked) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
            ),
            elevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The onClick lambda given to IconAvatar reports the current checked value without
                // toggling it, so a tap handled there does not change the row's state.
                IconAvatar(
                    24.dp,
                    feedUrl,
                    iconRes = R.drawable.ic_rss_feed,
                    iconTint = Color.White,
                    backgroundColor = colorResource(R.color.rss_orange),
                    onClick = {
                        onClick(checked)
                    },
                )

                // The start padding of 8dp separates the text from the 24dp icon.
                Column(
                    modifier = Modifier.padding(start = 8.dp, end = 16.dp)
                ) {
                    Text(
                        text = feedTitle,
                        color = if (checked) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_primary),
                        overflow = TextOverflow.Ellipsis,
                        style = FontFamilies.ButtonStyles.buttonCompact,
                        maxLines = 1
                    )

                    // The description row is skipped only when the value is null, so an empty
                    // string still takes up a line.
                    if (feedDescription != null) {
                        Text(
                            text = feedDescription,
                            color = if (checked) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = FontFamilies.TextStyles.caption
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a one-line topic chip on a Surface with the default shape, made clickable with a bounded
 * ripple.
 */
@Composable
fun TopicItem(
    topicName: String,
    modifier: Modifier = Modifier,
    selectable: Boolean = false,
    expanded: Boolean = false,
    onClick: (isSelected: Boolean) -> Unit,
) {
    // Seeded once from expanded && selectable; the flag changes only through the clickable handler
    // below.
    var checked by remember {
        mutableStateOf(expanded && selectable)
    }

    // The interaction source is created with remember inside the modifier chain, so it is kept
    // across recompositions just as in MagazineItem.
    Surface(
        modifier = modifier
            .scaleDownOnPress()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true),
                onClick = {
                    if (selectable)
                        checked = !checked

                    onClick(checked)
                }
            ),
        color = colorResource(
            id = if (checked) R.color.brand_red else com.flipboard.ui.core.R.color.surface_secondary
        ),
        elevation = 4.dp,
    ) {
        // The color is worked out inside the Surface content, so it is recomputed whenever checked
        // changes, in step with the background.
        val textColor = if (checked) Color.White else colorResource(id = com.flipboard.ui.core.R.color.text_secondary)
        // The color's packed ULong value, turned into a Long, is passed to toFormattedTopicTitle,
        // and the same color is also set on the Text.
        Text(
            text = topicName.toFormattedTopicTitle(textColor.value.toLong()),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = textColor,
            maxLines = 1,
            style = FontFamilies.ButtonStyles.buttonSmall
        )
    }
}
