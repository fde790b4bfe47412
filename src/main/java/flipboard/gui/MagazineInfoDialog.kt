/*
 * Shows one magazine section as a full-screen Compose dialog: a top bar, a header, and a scrolling
 * list with the description, owner actions, an optional notification toggle and the contributors.
 * Every value on screen is collected from MagazineInfoViewModel, and user actions go back to
 * view-model methods. The section is rebuilt from the id that newInstance puts in the arguments,
 * and it is handed to the view model in onCreate, which the fragment lifecycle runs before the
 * dialog content is built. The two confirmation dialogs are driven by view-model flags, and the
 * remove dialog also reads contributorToRemove, which a row sets before raising its flag. Screens
 * opened from the owner actions report back through launcher.
 */
package flipboard.gui

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import com.flipboard.data.models.ValidSectionLink
import components.FLAlertDialog
import app.experiments.FeatureFlags
import flipboard.activities.AppViewModelFactory
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FollowManager
import flipboard.service.Section

class MagazineInfoDialog : ComposeDialogFragment() {
    // Found again by the id in the arguments, so a dialog the system recreates has its section.
    private val section: Section by lazy {
        // The !! throws if the fragment was built without this argument, so instances must come
        // from newInstance. Lookup order is followed sections first, then the current user's
        // sections, and finally a bare Section that carries only the id.
        val sectionId = requireArguments().getString("argument_section_id")!!
        FollowManager.findSection(sectionId) ?: FlipboardManager.instance.currentUser.getSectionById(sectionId)
            ?: Section(sectionId, null, null, null, null, false)
    }
    /**
     * viewModels scopes the model to this fragment, so it outlives configuration changes;
     * AppViewModelFactory wraps the default factory.
     */
    private val viewModel: MagazineInfoViewModel by viewModels { AppViewModelFactory(defaultViewModelProviderFactory) }

    // Reloads the magazine once the launched screen reports success
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Any other result code, such as a cancelled screen, leaves the shown data untouched.
            viewModel.refreshMagazine()
        }
    }

    /**
     * Each collected flow that emits causes this lambda to recompose, so the whole screen always
     * reflects the view model's latest values.
     */
    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val magazineName = viewModel.title.collectAsState().value
            val imageUrl = viewModel.imageUrl.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val contributorsNew = viewModel.contributors.collectAsState().value
            val followState = viewModel.followInfo.collectAsState().value
            val contributorAction = viewModel.invite.collectAsState().value
            val magazineAuthor = viewModel.author.collectAsState().value
            val isFollowsMine = viewModel.isAuthor.collectAsState().value
            // This value is read through property delegation, unlike the .value reads above.
            val isNotificationsEnabled by viewModel.notificationsToggle

            // Whether the contributor list shows its remove controls
            var isEditMode by remember { mutableStateOf(false) }

            MagazineInfoTopBar(
                followState,
                {
                    // Routing through the dialog's own back handling closes it the same way the
                    // system back key would; if no dialog exists, nothing happens.
                    dialog?.onBackPressed()
                },
                {
                    // Only Follow and Unfollow trigger an action; any other state, Owner included,
                    // leaves the button inert.
                    when (followState) {
                        MagazineInfoViewModel.FollowState.Follow -> viewModel.subscribeSection(section)
                        MagazineInfoViewModel.FollowState.Unfollow -> viewModel.removeFromMagazine(section)
                        else -> {}
                    }
                },
            )
            MagazineInfoHeader(
                magazineName,
                magazineAuthor,
                isFollowsMine,
                contributorsNew,
                imageUrl,
            )
            // weight(1f, true) gives the list all of the height left below the header, so only the
            // list scrolls.
            Column(
                modifier = Modifier
                    .background(colorResource(id = com.flipboard.ui.core.R.color.surface_secondary))
                    .fillMaxWidth()
                    .weight(1f, true)
            ) {
                // Each item has a fixed string key, so rows keep their identity when the optional
                // items above them appear or disappear.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    // An empty description produces no item at all rather than a blank row.
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            MagazineDescription(description)
                        }
                    }
                    if (followState == MagazineInfoViewModel.FollowState.Owner) {
                        item(key = "ownerActions") {
                            OwnerActions(
                                {
                                    // A detached fragment has no activity, and the click is then
                                    // ignored.
                                    val activity = activity
                                    if (activity != null) {
                                        viewModel.openMagazine(activity as FlipboardActivity, section, launcher)
                                    }
                                },
                                {
                                    val activity = activity
                                    if (activity != null) {
                                        viewModel.onMagazineViewed(activity as FlipboardActivity, section)
                                    }
                                },
                            )
                        }
                    }
                    if (FeatureFlags.isNotificationSectionEnabled()) {
                        item(key = "notificationSection") {
                            NotificationSection(isNotificationsEnabled) { enabled ->
                                viewModel.onNotificationsToggleChanged(enabled)
                            }
                        }
                    }
                    // The edit toggle passed to this header is wrapped in remember, so the same
                    // lambda instance survives recompositions while it flips isEditMode.
                    item(key = "contributorHeader") {
                        ContributorsHeader(
                            followState,
                            contributorAction,
                            contributorsNew.isNotEmpty(),
                            isEditMode,
                            {
                                // Verify and InviteOthers open other screens directly. Leave only
                                // raises the confirmation flag, so leaving waits for the dialog
                                // drawn by displayConfirmLeaveMagazineDialog.
                                when (contributorAction) {
                                    MagazineInfoViewModel.InviteState.Verify ->
                                        viewModel.openMagazineSectionDialog(activity as FlipboardActivity, section)
                                    MagazineInfoViewModel.InviteState.InviteOthers ->
                                        viewModel.openMagazineSettings(activity as FlipboardActivity, section)
                                    MagazineInfoViewModel.InviteState.Leave ->
                                        viewModel.setLeaveMagazineDialogVisible(true)
                                    else -> {}
                                }
                            },
                            remember { { isEditMode = !isEditMode } },
                        )
                    }
                    // The author row uses the same argument positions that contributor rows use
                    // for edit mode, first and last. It is never editable, it is always first, and
                    // it is last only when there are no contributors.
                    if (magazineAuthor != null) {
                        item(key = "ownerItem") {
                            ContributorItem(
                                magazineAuthor.authorDisplayName,
                                null,
                                magazineAuthor.authorImage?.largestAvailableUrl,
                                false,
                                true,
                                contributorsNew.isEmpty(),
                                true,
                                {
                                    // A missing or unconvertible profile link becomes null, and
                                    // openValidSectionLink then does nothing.
                                    openValidSectionLink(
                                        section.meta.profileSectionLink?.toValidSectionLink()
                                    )
                                },
                                {},
                            )
                        }
                    }
                    // The key is the id, else userId, else the position. For example, a
                    // contributor with no id and userId "u1" is keyed "u1", and one with neither
                    // at index 2 is keyed 2. A row is first only when no author row sits above it,
                    // and it is last when index == size - 1, so with 3 contributors that is index
                    // 2.
                    itemsIndexed(
                        contributorsNew,
                        key = { index, item -> item.id ?: item.userId ?: index },
                    ) { index, commentary ->
                        ContributorItem(
                            commentary.authorDisplayName ?: "",
                            commentary.authorDescription,
                            commentary.authorImage?.cacheKey,
                            isEditMode,
                            index == 0 && magazineAuthor == null,
                            index == contributorsNew.size - 1,
                            onClick = {
                                openValidSectionLink(commentary.sectionLinks?.firstOrNull { it.type == FeedSectionLink.TYPE_AUTHOR })
                            },
                            onRemoveClick = {
                                viewModel.contributorToRemove.value = commentary
                                viewModel.setRemoveContributorDialogVisible(true)
                            },
                        )
                    }
                    // Gives the end of the list the same 16dp breathing room as the horizontal
                    // padding.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
            // Both dialogs are composed on every pass, but each one shows only while its
            // view-model flag is set.
            displayConfirmRemoveContributorDialog()
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the first read of the lazy section, so the lookups above run here. The view
        // model therefore has its section before any content reads from it.
        viewModel.setSection(section)
    }

    // Confirmation dialog shown before removing a contributor
    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // Confirming passes the contributor stored by the row's remove click. The cancel button
        // clears that stored value, while a dismiss request only lowers the visibility flag.
        AnimatedVisibility(visible = viewModel.showConfirmRemoveContributor) {
            FLAlertDialog(
                onDismissRequest = { viewModel.setRemoveContributorDialogVisible(false) },
                confirmText = stringResource(id = R.string.remove_button),
                onConfirm = {
                    viewModel.removeContributor(section, viewModel.contributorToRemove.value)
                },
                dismissText = stringResource(id = R.string.cancel_button),
                onDismiss = { viewModel.contributorToRemove.value = null },
                title = {
                    Text(text = stringResource(id = R.string.remove_button))
                },
                message = {
                    Text(
                        text = stringResource(
                            id = R.string.magazine_info_remove_contributor_confirmation_message,
                            viewModel.contributorToRemove.value?.authorDisplayName ?: ""
                        )
                    )
                },
            )
        }
    }

    // Confirmation dialog shown before leaving the magazine
    @Composable
    private fun displayConfirmLeaveMagazineDialog(magazineName: String) {
        // The message embeds the name passed in by the caller, which is an empty string when the
        // section has no title.
        AnimatedVisibility(visible = viewModel.showConfirmLeaveMagazine) {
            FLAlertDialog(
                onDismissRequest = { viewModel.setLeaveMagazineDialogVisible(false) },
                confirmText = stringResource(id = R.string.community_group_confirm_leave),
                onConfirm = { viewModel.leaveMagazine(section) },
                dismissText = stringResource(id = R.string.cancel_button),
                title = {
                    Text(text = stringResource(id = R.string.community_group_confirm_leave))
                },
                message = {
                    Text(
                        text = stringResource(
                            id = R.string.community_group_leave_dialog_message,
                            magazineName
                        )
                    )
                },
            )
        }
    }

    companion object {
        /**
         * The section is kept in FollowManager and its id in the arguments.
         */
        fun newInstance(section: Section): MagazineInfoDialog {
            // Registration happens before the fragment exists, so the id stored in the arguments
            // is the key that the section property tries first. The FeedItem passed along is a
            // fresh, empty one.
            FollowManager.register(section, FeedItem())
            return MagazineInfoDialog().apply { arguments = Bundle().apply { putString("argument_section_id", section.sectionId) } }
        }
    }

    private fun openValidSectionLink(link: ValidSectionLink?) {
        // A detached fragment has no context, and the click is dropped.
        val context = context ?: return
        link?.let {
            // Only a non-null link is opened, with the fixed label "magazine_view" passed along to
            // the view model.
            viewModel.openSectionLink(context, link, "magazine_view")
        }
    }
}
