/*
 * Renders the compose-a-flip screen from state the caller holds: a top bar with a close or back
 * button and a post button, a scrolling list with the text entry, mention suggestions and at most
 * one card for the current FlipContentItem, and a bottom bar of attachment buttons. The root
 * composable derives two things before handing values down: a clear callback that is non-null only
 * for Clearable, unlocked content, and a flag that enables attachment buttons only in the Idle
 * state. Every user action goes back out through the callbacks, so the caller must feed new values
 * back for anything on screen to change. The card composables share WebsiteThumbnail,
 * buildFadeBrush, DismissButton and the size constants, and each card places its parts as overlays
 * in one Box.
 */
package com.flipboard.flip

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.button.FLButtonDefaults
import app.ui.textview.TextStyles
import app.util.getRelativeTime
import app.util.toSeconds
import avatar.UserAvatar
import coil.compose.AsyncImage
import com.flipboard.ui.core.R as UiR
import flipboard.core.R
import java.util.Locale
import mentions.Mention
import mentionmodel.MentionTextState
import ui.button.flButtonWithLoading
import ui.button.flIconButton
import ui.button.flIconButtonSized
import ui.button.flPainterIconButton

/**
 * Holds no state of its own; it only passes arguments on to TopBar, Content and BottomBar. For
 * example, Clearable content with isContentLocked true gets a null clear callback, so its card
 * shows no dismiss button, and the user cannot remove it here.
 */
@Composable
fun CreateFlipContentScreen(
  flipStatus: FlipContentItem,
  service: String?,
  isContentLocked: Boolean,
  isLoading: Boolean,
  showCamera: Boolean,
  showMention: Boolean,
  userName: String,
  userImageUrl: String?,
  mentionSuggestions: List<Mention>,
  showBackArrow: Boolean,
  isPostEnabled: Boolean,
  getTitle: () -> String?,
  entryTextFieldValue: TextFieldValue,
  mentionsString: MentionTextState,
  onTextInputChanged: (TextFieldValue) -> TextFieldValue,
  onMentionSelected: (Mention) -> Unit,
  addMentionButtonClick: () -> Unit,
  addFromImagesButtonClick: () -> Unit,
  addFromCameraButtonClick: () -> Unit,
  addFromLinkButtonClick: () -> Unit,
  onBackPressed: () -> Unit,
  onClearFlipContent: () -> Unit,
  onDoneClick: () -> Unit
) {
  // The outer Column fills the screen. The middle Column takes weight 1, so the top and bottom
  // bars keep their natural heights and the list gets whatever height is left between them.
  Column(
      modifier =
          Modifier.fillMaxSize().background(colorResource(UiR.color.surface_secondary)),
      horizontalAlignment = Alignment.CenterHorizontally
  ) {
    // getTitle is called again on every recomposition of this screen. A null result leaves the
    // title out of the bar.
    TopBar(
        title = getTitle(),
        service = service,
        isLoading = isLoading,
        isPostEnabled = isPostEnabled,
        showBackArrow = showBackArrow,
        onDoneClick = onDoneClick,
        onBackPressed = onBackPressed)
    Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
      // The null check decides whether a card can be dismissed. Every card treats a null
      // onClearFlipContent as "draw no dismiss button".
      Content(
          flipStatus = flipStatus,
          service = service,
          userName = userName,
          userImageUrl = userImageUrl,
          mentionSuggestions = mentionSuggestions,
          onMentionSelected = onMentionSelected,
          onClearFlipContent =
              if (flipStatus is FlipContentItem.Clearable && !isContentLocked) onClearFlipContent
              else null,
          entryTextFieldValue = entryTextFieldValue,
          mentionsString = mentionsString,
          onTextInputChanged = onTextInputChanged)
    }
    // Any state other than Idle disables the image, camera and link buttons. This includes
    // in-progress, error and attached states, so a second attachment cannot be started until the
    // content returns to Idle.
    BottomBar(
        attachmentsEnabled = flipStatus is FlipContentItem.Idle,
        isContentLocked = isContentLocked,
        showCamera = showCamera,
        showMention = showMention,
        addMentionButtonClick = addMentionButtonClick,
        addFromImagesButtonClick = addFromImagesButtonClick,
        addFromCameraButtonClick = addFromCameraButtonClick,
        addFromLinkButtonClick = addFromLinkButtonClick)
  }
}

/**
 * The list items come in this order: the input row, a spacer, one row per mention suggestion, and
 * then at most one card chosen by flipStatus.
 */
@Composable
private fun Content(
  flipStatus: FlipContentItem,
  service: String?,
  userName: String,
  userImageUrl: String?,
  mentionSuggestions: List<Mention>,
  onMentionSelected: (Mention) -> Unit,
  onClearFlipContent: (() -> Unit)?,
  entryTextFieldValue: TextFieldValue,
  mentionsString: MentionTextState,
  onTextInputChanged: (TextFieldValue) -> TextFieldValue
) {
  // Keeping the list state in remember holds the scroll position across recompositions.
  val listState = rememberLazyListState()
  LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp), state = listState) {
    // The fixed string keys let LazyColumn keep each item's state when items before it appear or
    // disappear. For example, the input row keeps its identity when mention suggestions are added
    // above the card.
    item(key = "Input") {
      Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        UserAvatar(size = 32.dp, name = userName, avatarUrl = userImageUrl)
        Spacer(modifier = Modifier.width(12.dp))
        // The TextFieldValue returned by onTextInputChanged is thrown away. The field shows only
        // what comes back in as entryTextFieldValue, so the caller must store the new value for
        // typing to appear.
        BasicTextField(
            value = entryTextFieldValue,
            onValueChange = { onTextInputChanged(it) },
            modifier = Modifier.weight(1f),
            textStyle =
                TextStyles.Body.regular.copy(color = colorResource(UiR.color.text_primary)))
      }
    }
    // This spacer item has zero height and takes up no space.
    item(key = "contentSpacer") { Spacer(modifier = Modifier.height(0.dp)) }
    if (mentionSuggestions.isNotEmpty()) {
      // Usernames are the item keys, so each username must appear only once in the list.
      // LazyColumn requires its keys to be unique.
      items(mentionSuggestions, key = { it.username }) { mention ->
        ItemRow {
          Text(
              text = "@${mention.username}",
              modifier =
                  Modifier.fillMaxWidth()
                      .clickable { onMentionSelected(mention) }
                      .padding(vertical = 8.dp),
              color = colorResource(UiR.color.text_primary),
              style = TextStyles.Body.regular)
        }
      }
    }
    // At most one card item is added. Any other state, such as Idle, adds nothing after the
    // suggestions.
    when (flipStatus) {
      is FlipContentItem.Uploading ->
          item(key = "uploading") {
            ItemRow {
              // Loading cards get the clear callback, but ProcessingItemCore never draws a dismiss
              // button while it is loading.
              ProcessingItemLoading(
                  title = stringResource(R.string.uploading_image),
                  subtitle = stringResource(R.string.uploading_image_message),
                  onDismiss = onClearFlipContent)
            }
          }
      is FlipContentItem.Loading ->
          item(key = "fetching") {
            ItemRow {
              ProcessingItemLoading(
                  title = stringResource(R.string.fetching_link),
                  subtitle = stringResource(R.string.fetching_link_message),
                  onDismiss = onClearFlipContent)
            }
          }
      is FlipContentItem.UploadingError ->
          item(key = "uploadingError") {
            ItemRow {
              ProcessingItemError(
                  title = stringResource(R.string.uploading_image_error),
                  subtitle = stringResource(R.string.try_again_message),
                  onDismiss = onClearFlipContent)
            }
          }
      is FlipContentItem.WebsiteError ->
          item(key = "fetchingError") {
            ItemRow {
              // For a failed link fetch, the subtitle is the failing url itself, not a message
              // string.
              ProcessingItemError(
                  title = stringResource(R.string.fetching_link_error),
                  subtitle = flipStatus.url,
                  onDismiss = onClearFlipContent)
            }
          }
      is FlipContentItem.UploadedImage ->
          item(key = "uploadedImage") { ItemRow { UploadedImage(flipStatus, onClearFlipContent) } }
      is FlipContentItem.ExistingArticle ->
          item(key = "existingArticle") {
            ItemRow { ExistingArticle(flipStatus, onClearFlipContent) }
          }
      is FlipContentItem.SelectedWebsite ->
          item(key = "selectedWebsite") {
            ItemRow { SelectedWebsite(flipStatus, onClearFlipContent) }
          }
      is FlipContentItem.ExistingStatus ->
          item(key = "existingStatus") {
            ItemRow { ExistingStatus(flipStatus, onClearFlipContent) }
          }
      else -> {}
    }
  }
}

/**
 * The mention button is controlled only by showMention, not by the lock. When content is locked,
 * the image, camera and link buttons are removed entirely. When attachmentsEnabled is false, they
 * are shown but disabled.
 */
@Composable
private fun BottomBar(
    attachmentsEnabled: Boolean,
    isContentLocked: Boolean,
    showCamera: Boolean,
    showMention: Boolean,
    addMentionButtonClick: () -> Unit,
    addFromImagesButtonClick: () -> Unit,
    addFromCameraButtonClick: () -> Unit,
    addFromLinkButtonClick: () -> Unit
) {
  Row(
      modifier = Modifier.fillMaxWidth().padding(12.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically) {
        if (showMention) {
          flPainterIconButton(
              painter = painterResource(R.drawable.ic_mention),
              onClick = addMentionButtonClick,
              backgroundColor = colorResource(UiR.color.surface_primary),
              buttonSize = 48.dp,
              iconSize = 20.dp,
              color = colorResource(UiR.color.text_primary))
          // Each spacer follows the button before it. The camera spacer sits inside the showCamera
          // branch, so hiding the camera leaves one 12dp gap between the image and link buttons,
          // not two.
          Spacer(modifier = Modifier.width(12.dp))
        }
        if (!isContentLocked) {
          flPainterIconButton(
              painter = painterResource(R.drawable.ic_image),
              onClick = addFromImagesButtonClick,
              backgroundColor = colorResource(UiR.color.surface_primary),
              buttonSize = 48.dp,
              iconSize = 20.dp,
              enabled = attachmentsEnabled,
              color = colorResource(UiR.color.text_primary))
          // With showCamera false, the row is image, gap, link.
          if (showCamera) {
            Spacer(modifier = Modifier.width(12.dp))
            flPainterIconButton(
                painter = painterResource(R.drawable.ic_camera_outline),
                onClick = addFromCameraButtonClick,
                backgroundColor = colorResource(UiR.color.surface_primary),
                buttonSize = 48.dp,
                iconSize = 20.dp,
                enabled = attachmentsEnabled,
                color = colorResource(UiR.color.text_primary))
          }
          Spacer(modifier = Modifier.width(12.dp))
          flPainterIconButton(
              painter = painterResource(R.drawable.ic_link),
              onClick = addFromLinkButtonClick,
              backgroundColor = colorResource(UiR.color.surface_primary),
              buttonSize = 48.dp,
              iconSize = 20.dp,
              enabled = attachmentsEnabled,
              color = colorResource(UiR.color.text_primary))
        }
      }
}

/**
 * With a url, it loads a centre-cropped image no taller than MaxHeight and draws a dark scrim over
 * it, so the white overlay text in the cards stays readable. With a null url, it draws an empty
 * bordered surface with the same corner radius instead.
 */
@Composable
private fun WebsiteThumbnail(url: String?) {
  if (url != null) {
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))) {
      AsyncImage(
          model = url,
          contentDescription = url,
          modifier =
              Modifier.drawWithContent {
                    drawContent()
                    // size.height is the measured height of the image in pixels, so the gradient's
                    // darker bands fall on the image's top and bottom edges.
                    drawRect(buildFadeBrush(size.height))
                  }
                  .heightIn(max = MaxHeight)
                  .fillMaxWidth(),
          alignment = Alignment.Center,
          contentScale = ContentScale.Crop)
    }
  } else {
    Surface(
        modifier = Modifier.heightIn(max = MaxHeight).fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colorResource(UiR.color.surface_primary),
        border = BorderStroke(1.dp, colorResource(UiR.color.divider_tertiary)),
        elevation = 0.dp) {}
  }
}

/**
 * This is the avatar size in the card header rows.
 */
private val IconSize = 24.dp
/**
 * This is the minimum height of the processing (loading or error) cards.
 */
private val MinHeight = 90.dp
/**
 * This caps the height of thumbnails, the status card and processing cards.
 */
private val MaxHeight = 250.dp

// Vertical scrim over the given height: darker at the top and bottom than in the middle.
private fun buildFadeBrush(height: Float): Brush =
    Brush.verticalGradient(
        listOf(
            Color.Black.copy(alpha = 0.5f),
            Color.Black.copy(alpha = 0.25f),
            Color.Black.copy(alpha = 0.5f)),
        startY = 0f,
        endY = height)

/**
 * With isDark true, it draws a white circle with a black X, meant for the darkened cards. With
 * false, it draws a black circle with a white X, meant for the uploaded image, which has no scrim.
 * The top and end padding inset the button from the corner of the TopEnd-aligned Box that holds
 * it.
 */
@Composable
private fun DismissButton(isDark: Boolean, onClick: () -> Unit) {
  val backgroundColor =
      if (isDark) colorResource(R.color.white) else colorResource(R.color.black)
  val tint = if (isDark) colorResource(R.color.black) else colorResource(R.color.white)
  flIconButtonSized(
      imageVector = Icons.Default.Close,
      onClick = onClick,
      modifier = Modifier.padding(top = 12.dp, end = 16.dp),
      backgroundColor = backgroundColor,
      buttonSize = 20.dp,
      iconSize = 18.dp,
      tint = tint)
}

/**
 * The thumbnail, author row, text column and dismiss button are stacked in one Box. Later children
 * draw on top, so the dismiss button, added last, sits above everything else. The row's 32dp end
 * padding keeps the author text from running under that button.
 */
@Composable
private fun SelectedWebsite(website: FlipContentItem.SelectedWebsite, onDismiss: (() -> Unit)?) {
  Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
    WebsiteThumbnail(website.imageUrl)
    Row(
        modifier =
            Modifier.align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
          // The avatar appears only with a non-empty avatarUrl, and it takes its name from
          // siteName rather than from authorName.
          if (!website.avatarUrl.isNullOrEmpty()) {
            UserAvatar(
                size = IconSize, name = website.siteName ?: "", avatarUrl = website.avatarUrl)
            Spacer(modifier = Modifier.width(8.dp))
          }
          website.authorName?.let { authorName ->
            Text(
                text = authorName,
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyles.Label.regular)
          }
        }
    Column(
        modifier =
            Modifier.align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp)) {
          // A timestamp of zero or below is taken to mean there is no time to show, so the line is
          // left out.
          if (website.timestamp > 0L) {
            Text(
                text = getRelativeTime(toSeconds(website.timestamp), LocalContext.current, false),
                color = colorResource(R.color.white).copy(alpha = 0.6f),
                style = TextStyles.Label.regular)
          }
          // When title is null, the raw url takes its place, so this text line is always present.
          Text(
              text = website.title ?: website.url,
              color = colorResource(R.color.white),
              overflow = TextOverflow.Ellipsis,
              maxLines = 4,
              style = TextStyles.Title.regular)
          website.siteName?.let { siteName ->
            Text(
                text = siteName,
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyles.Body.small)
          }
        }
    onDismiss?.let { DismissButton(isDark = true, onClick = it) }
  }
}

/**
 * The layout is the same as SelectedWebsite, with three differences. The avatar shows when either
 * avatarUrl or authorName is non-blank, so it can be drawn from the name alone. A null title
 * leaves the title out instead of falling back to a url. The bottom line is subtitle rather than
 * siteName.
 */
@Composable
private fun ExistingArticle(article: FlipContentItem.ExistingArticle, onDismiss: (() -> Unit)?) {
  Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
    WebsiteThumbnail(article.imageUrl)
    Row(
        modifier =
            Modifier.align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
          if (!article.avatarUrl.isNullOrBlank() || !article.authorName.isNullOrBlank()) {
            UserAvatar(
                size = IconSize, name = article.authorName ?: "", avatarUrl = article.avatarUrl)
            Spacer(modifier = Modifier.width(8.dp))
          }
          article.authorName?.let { authorName ->
            Text(
                text = authorName,
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyles.Label.regular)
          }
        }
    Column(
        modifier =
            Modifier.align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp)) {
          if (article.timestamp > 0L) {
            Text(
                text = getRelativeTime(toSeconds(article.timestamp), LocalContext.current, false),
                color = colorResource(R.color.white).copy(alpha = 0.6f),
                overflow = TextOverflow.Ellipsis,
                style = TextStyles.Label.regular)
          }
          article.title?.let { title ->
            Text(
                text = title,
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = TextStyles.Title.regular)
          }
          article.subtitle?.let { subtitle ->
            Text(
                text = subtitle,
                color = colorResource(R.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyles.Body.small)
          }
        }
    // The dismiss button is composed last, so it draws above the overlays.
    onDismiss?.let { DismissButton(true, it) }
  }
}

/**
 * The Box is clipped, capped at MaxHeight and filled with the note colour. An image taller than
 * that cap is cut off at the bottom edge of the rounded box. Without an image, the white text sits
 * directly on the note colour, and no scrim is drawn.
 */
@Composable
private fun ExistingStatus(status: FlipContentItem.ExistingStatus, onDismiss: (() -> Unit)?) {
  Box(
      modifier =
          Modifier.clip(RoundedCornerShape(12.dp))
              .fillMaxWidth()
              .heightIn(max = MaxHeight)
              .background(colorResource(R.color.note_surface_primary)),
      contentAlignment = Alignment.TopEnd) {
        // The image is drawn only when hasImage is true. imageUrl itself is not checked here.
        if (status.hasImage) {
          AsyncImage(
              model = status.imageUrl,
              contentDescription = status.text,
              modifier =
                  Modifier.drawWithContent {
                        // As in the thumbnail, the content is drawn before the scrim so the scrim
                        // lands on top of it.
                        drawContent()
                        drawRect(buildFadeBrush(size.height))
                      }
                      .fillMaxWidth()
                      .clip(RoundedCornerShape(12.dp)),
              alignment = Alignment.Center,
              contentScale = ContentScale.FillWidth)
        }
        Row(
            modifier =
                Modifier.align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
              // The avatar shows when either avatarUrl or authorName is non-blank, the same rule
              // ExistingArticle uses.
              if (!status.avatarUrl.isNullOrBlank() || !status.authorName.isNullOrBlank()) {
                UserAvatar(
                    size = IconSize, name = status.authorName ?: "", avatarUrl = status.avatarUrl)
                Spacer(modifier = Modifier.width(8.dp))
              }
              status.authorName?.let { authorName ->
                Text(
                    text = authorName,
                    color = colorResource(R.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyles.Label.regular)
              }
            }
        Column(
            modifier =
                Modifier.align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 8.dp, end = 16.dp, bottom = 8.dp)) {
              // Timestamps of zero or below are skipped, as in the other cards.
              if (status.timestamp > 0L) {
                Text(
                    text = getRelativeTime(toSeconds(status.timestamp), LocalContext.current, false),
                    color = colorResource(R.color.white).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyles.Label.regular)
              }
              status.text?.let { text ->
                Text(
                    text = text,
                    color = colorResource(R.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = TextStyles.Title.regular)
              }
              status.subtitle?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = colorResource(R.color.white),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TextStyles.Body.small)
              }
            }
        onDismiss?.let { DismissButton(true, it) }
      }
}

/**
 * The image is drawn full width at its own aspect ratio, with no height cap and no scrim. That is
 * why the dismiss button uses the light-background variant (isDark false).
 */
@Composable
private fun UploadedImage(image: FlipContentItem.UploadedImage, onDismiss: (() -> Unit)?) {
  Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
    AsyncImage(
        model = image.imageUrl,
        contentDescription = "",
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
        alignment = Alignment.Center,
        contentScale = ContentScale.FillWidth)
    if (onDismiss != null) {
      DismissButton(false, onDismiss)
    }
  }
}

/**
 * This is the in-progress form of the shared card: a spinner and no dismiss button.
 */
@Composable
private fun ProcessingItemLoading(title: String, subtitle: String, onDismiss: (() -> Unit)?) {
  ProcessingItemCore(isLoading = true, title = title, subtitle = subtitle, onDismiss = onDismiss)
}

/**
 * This is the failure form of the shared card: a warning icon, and a dismiss button when a
 * callback is given.
 */
@Composable
private fun ProcessingItemError(title: String, subtitle: String, onDismiss: (() -> Unit)?) {
  ProcessingItemCore(
      isLoading = false,
      title = title,
      subtitle = subtitle,
      onDismiss = onDismiss,
      icon = Icons.Default.Warning)
}

/**
 * A dismiss button needs both conditions: the card is not loading and onDismiss is non-null. So an
 * upload or fetch in progress cannot be cancelled from this card. The text column is centred and
 * kept between MinHeight and MaxHeight, so short messages still give a 90dp card.
 */
@Composable
private fun ProcessingItemCore(
    isLoading: Boolean,
    title: String,
    subtitle: String,
    onDismiss: (() -> Unit)?,
    icon: ImageVector? = null
) {
  Surface(
      modifier = Modifier.fillMaxWidth(),
      shape = RoundedCornerShape(12.dp),
      color = colorResource(UiR.color.surface_primary),
      border = BorderStroke(1.dp, colorResource(UiR.color.divider_tertiary)),
      elevation = 0.dp) {
        Box(contentAlignment = Alignment.TopEnd) {
          // The button is composed before the Column, so it draws underneath the column's contents
          // in the same Box.
          if (!isLoading && onDismiss != null) {
            DismissButton(true, onDismiss)
          }
          Column(
              modifier =
                  Modifier.heightIn(min = MinHeight, max = MaxHeight)
                      .fillMaxWidth()
                      .align(Alignment.Center)
                      .padding(horizontal = 12.dp),
              verticalArrangement = Arrangement.Center,
              horizontalAlignment = Alignment.CenterHorizontally) {
                // A loading card ignores any icon. A non-loading card with no icon shows just the
                // spacer and the two texts.
                if (isLoading) {
                  CircularProgressIndicator(modifier = Modifier.size(24.dp))
                } else if (icon != null) {
                  Icon(imageVector = icon, contentDescription = "", modifier = Modifier.size(24.dp))
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = title,
                    color = colorResource(UiR.color.text_secondary),
                    textAlign = TextAlign.Center,
                    style = TextStyles.Body.regular)
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = subtitle,
                    color = colorResource(UiR.color.text_tertiary),
                    textAlign = TextAlign.Center,
                    style = TextStyles.Body.small)
              }
        }
      }
}

/**
 * The 44dp leading spacer equals the input row's 32dp avatar plus its 12dp gap. This lines up
 * suggestions and cards with the start of the text field.
 */
@Composable
private fun ItemRow(content: @Composable RowScope.() -> Unit) {
  Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
    Spacer(modifier = Modifier.width(44.dp))
    content()
  }
}

/**
 * The leading icon changes between a back arrow and a close X, but both call onBackPressed.
 */
@Composable
private fun TopBar(
    title: String?,
    service: String?,
    isLoading: Boolean,
    isPostEnabled: Boolean,
    showBackArrow: Boolean,
    onDoneClick: () -> Unit,
    onBackPressed: () -> Unit
) {
  Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically) {
        flIconButton(
            imageVector = if (showBackArrow) Icons.Default.ArrowBack else Icons.Default.Close,
            onClick = onBackPressed,
            color = colorResource(UiR.color.text_primary))
        // A null title adds no Text. SpaceBetween then pushes the post button to the far end with
        // nothing between the two buttons.
        if (title != null) {
          Text(
              text = title.uppercase(Locale.ROOT),
              modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
              color = colorResource(UiR.color.text_primary),
              style = TextStyles.Title.regular)
        }
        // The label is the add string only when service is exactly "flipboard". A null or any
        // other service gets the post string. isLoading shows the button's loading state, and
        // isPostEnabled controls whether it can be tapped.
        flButtonWithLoading(
            text =
                stringResource(
                    if (service == "flipboard") R.string.add_button else R.string.post_button),
            onClick = onDoneClick,
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp),
            enabled = isPostEnabled,
            loading = isLoading,
            colors = FLButtonDefaults.textButtonColors())
      }
}
