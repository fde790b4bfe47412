package avatar

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import ui.avatar.FallbackAvatarPainter

/**
 * A round avatar of [size]: the image at [avatarUrl], or the user's initial in a coloured circle
 * while it loads, when it fails, or when there is no URL.
 */
@Composable
fun UserAvatar(size: Dp, name: String, avatarUrl: String?, modifier: Modifier = Modifier) {
    val fallback = FallbackAvatarPainter.create(name, size)
    AsyncImage(
        model = avatarUrl,
        contentDescription = name,
        modifier = modifier.size(size).clip(CircleShape),
        placeholder = fallback,
        error = fallback,
        fallback = fallback,
        contentScale = ContentScale.Crop,
    )
}
