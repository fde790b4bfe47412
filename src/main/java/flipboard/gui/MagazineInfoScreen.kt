/*
 * Draws the parts of the magazine info screen as stateless composables: every value comes in as a
 * parameter, and every tap goes back out through a callback, so the caller holds the follow,
 * invite and edit-mode state and redraws these parts when it changes. The owner is told apart in
 * two ways: the follow state being Owner, and the isMine or isOwner flags. The contributors header
 * and the contributor rows share one edit mode, which the caller passes to both.
 */
package flipboard.gui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import avatar.UserAvatar
import coil.compose.AsyncImage
import com.flipboard.data.models.Commentary
import flipboard.core.R
import flipboard.model.Magazine

// The parts of the magazine info screen (MagazineInfoDialog).

/** Back, and the follow or unfollow button (none for the owner). */
@Composable
fun MagazineInfoTopBar(
    followState: MagazineInfoViewModel.FollowState,
    onBackClick: () -> Unit,
    onFollowClick: () -> Unit,
) {
    // The weighted Spacer takes all the free width, which pushes the follow button to the far end
    // while Done stays at the start.
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBackClick) { Text(stringResource(R.string.done_button)) }
        Spacer(modifier = Modifier.weight(1f))
        // Only Follow and Unfollow get a button; every other state falls to the empty branch and
        // shows nothing. Both buttons call the same onFollowClick, so the caller must decide from
        // its own state whether to follow or unfollow.
        when (followState) {
            MagazineInfoViewModel.FollowState.Follow ->
                TextButton(onClick = onFollowClick) { Text(stringResource(R.string.social_button_follow)) }
            MagazineInfoViewModel.FollowState.Unfollow ->
                TextButton(onClick = onFollowClick) { Text(stringResource(R.string.unfollow_button)) }
            else -> {}
        }
    }
}

/** The magazine's image and title, its author, and how many contribute to it. */
@Composable
fun MagazineInfoHeader(
    magazineName: String,
    author: Magazine.Author?,
    isMine: Boolean,
    contributors: List<Commentary>,
    imageUrl: String?,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // With a null URL no image slot is kept, so the title moves up to the top of the column.
        if (imageUrl != null) {
            AsyncImage(model = imageUrl, contentDescription = null, modifier = Modifier.size(96.dp))
        }
        Text(text = magazineName, style = MaterialTheme.typography.headlineSmall)
        // For the owner, the "you" string replaces the author's name even when author is null; for
        // anyone else, a null author or display name drops the whole "by" line.
        val authorName = if (isMine) stringResource(R.string.magazine_info_you) else author?.authorDisplayName
        if (authorName != null) {
            Text(text = stringResource(R.string.magazine_info_by_format, authorName))
        }
        // The count passed to the format is the list's size, so three entries read as 3; an empty
        // list hides the line instead of showing zero.
        if (contributors.isNotEmpty()) {
            Text(text = stringResource(R.string.magazine_info_contributor_count_format, contributors.size))
        }
    }
}

/** The magazine's description. */
@Composable
fun MagazineDescription(description: String) {
    Text(text = description, modifier = Modifier.padding(vertical = 8.dp))
}

/** The owner's actions: edit and delete the magazine. */
@Composable
fun OwnerActions(onEditClick: () -> Unit, onDeleteClick: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onEditClick) { Text(stringResource(R.string.edit_button)) }
        TextButton(onClick = onDeleteClick) { Text(stringResource(R.string.delete_button)) }
    }
}

/** The notifications toggle of the magazine. */
@Composable
fun NotificationSection(enabled: Boolean, onToggle: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = stringResource(R.string.notifications), modifier = Modifier.weight(1f))
        Switch(checked = enabled, onCheckedChange = onToggle)
    }
}

/**
 * The contributors' heading with the user's action on them (invite others, accept the invite,
 * leave); the owner can also switch the list to its remove controls.
 */
@Composable
fun ContributorsHeader(
    followState: MagazineInfoViewModel.FollowState,
    contributorAction: MagazineInfoViewModel.InviteState,
    hasContributors: Boolean,
    isEditMode: Boolean,
    onActionClick: () -> Unit,
    onEditClick: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = stringResource(R.string.contributors_header), modifier = Modifier.weight(1f))
        // None maps to null, and a null action leaves no action button at all; the other three
        // states share the one onActionClick.
        val actionText = when (contributorAction) {
            MagazineInfoViewModel.InviteState.InviteOthers -> R.string.edu_group_magazine_invite_title
            MagazineInfoViewModel.InviteState.Verify -> R.string.magazine_info_accept_invite
            MagazineInfoViewModel.InviteState.Leave -> R.string.community_group_confirm_leave
            MagazineInfoViewModel.InviteState.None -> null
        }
        if (actionText != null) {
            TextButton(onClick = onActionClick) { Text(stringResource(actionText)) }
        }
        // The edit toggle needs both the Owner state and at least one contributor; its label shows
        // done while the caller's isEditMode is true.
        if (followState == MagazineInfoViewModel.FollowState.Owner && hasContributors) {
            TextButton(onClick = onEditClick) {
                Text(stringResource(if (isEditMode) R.string.done_button else R.string.magazine_menu_edit_contributors))
            }
        }
    }
}

/** One contributor (or the owner): avatar, name and description; in edit mode a remove button. */
@Composable
fun ContributorItem(
    name: String,
    description: String?,
    imageUrl: String?,
    isEditMode: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    isOwner: Boolean = false,
    onClick: () -> Unit,
    onRemoveClick: () -> Unit,
) {
    // The outer edges get 8dp and the inner edges 4dp, so two neighbouring rows sit 4 + 4 = 8dp
    // apart, the same as the gap at the top and bottom.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(top = if (isFirst) 8.dp else 4.dp, bottom = if (isLast) 8.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(size = 40.dp, name = name, avatarUrl = imageUrl)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = name)
            // For the owner's row, the owner label replaces the description even when one is
            // given.
            if (isOwner) {
                Text(text = stringResource(R.string.magazine_info_owner), style = MaterialTheme.typography.bodySmall)
            } else if (description != null) {
                Text(text = description, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The owner's row never gets a remove button, even in edit mode.
        if (isEditMode && !isOwner) {
            TextButton(onClick = onRemoveClick) { Text(stringResource(R.string.remove_button)) }
        }
    }
    // This Spacer is emitted after the Row, outside its click area, so the last row ends up with
    // 8dp of padding plus 8dp of space below it.
    if (isLast) {
        Spacer(modifier = Modifier.height(8.dp))
    }
}
