/*
 * Fills an overflow menu with the actions a table-of-contents section allows: adding it to or
 * removing it from home, and deleting it. Which items appear depends on whether Favorites already
 * holds the section, on the two caller flags, and on whether the section is a board or a magazine
 * authored by the current user. Each item first runs onSelect, then either subscribes to a
 * Favorites observable or hands off to a delete confirmation.
 */
package app.toc

import app.boards.BoardActions
import app.boards.showDeleteMagazineDialog
import app.boards.subscribeWithLoadingAndLog
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.io.Favorites
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object TocSectionActions {
    /**
     * Tile placeholder colours, picked by list position modulo the array size, so the four entries
     * cycle across any number of tiles.
     */
    val placeholderColors = intArrayOf(
            R.color.toc_tile_placeholder_1,
            R.color.toc_tile_placeholder_2,
            R.color.toc_tile_placeholder_3,
            R.color.toc_tile_placeholder_4
    )

    /**
     * Only adds items to presenter, so nothing runs until the user picks one; navMethod and
     * navFrom pass unchanged into logging and the delete flows.
     */
    fun showActions(
            presenter: OverflowMenu,
            flipboardActivity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            canDelete: Boolean = true,
            canRemoveFromHome: Boolean = true,
            onSelect: () -> Unit = {}
    ) {
        // At most one home action appears: removal for a section already in Favorites, addition
        // otherwise.
        if (Favorites.containsSection(section)) {
            // Remove from home
            if (canRemoveFromHome) {
                presenter.addTitledItem(flipboardActivity.getString(R.string.action_sheet_remove_from_home), {
                    onSelect()
                    val dialog = AlertDialogFragment()
                    dialog.setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                    dialog.setPositiveButton(R.string.remove_button)
                    dialog.setNegativeButton(R.string.cancel_button)
                    // Removal waits for confirmation: only the positive button starts the
                    // Favorites call, and cancel does nothing.
                    dialog.setListener(object : DialogListener() {
                        override fun onPositive(dialogFragment: DialogFragment) {
                            val observable = Favorites.removeFavorite(section, navFrom)
                            observable.subscribeWithLoadingAndLog(flipboardActivity, navFrom, section, UsageEvent.EventDataType.remove_from_home,
                                    navMethod, navFrom)
                        }
                    })
                    dialog.show(flipboardActivity, "remove_from_home")
                })
            }
        } else {
            // Add to home
            if (!section.isFavoriteDisabled()) {
                // Unlike removal, adding needs no confirmation, and it is skipped entirely when
                // the section disables favoriting.
                presenter.addItem(R.string.action_sheet_add_to_home) {
                    onSelect()
                    val observable = Favorites.addFavorite2(section, navFrom)
                    observable.subscribeWithLoadingAndLog(flipboardActivity, navFrom, section, UsageEvent.EventDataType.add_to_home,
                            navMethod, navFrom)
                }
            }
        }

        if (canDelete) {
            // Delete is offered for any board, or for a section whose target magazine, looked up
            // on the current user, lists that user's id as its author.
            if (section.isBoard
                    || (FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.currentUser.userId)) {
                presenter.addTitledItem(flipboardActivity.getString(R.string.action_sheet_delete_section), {
                    onSelect()
                    // The same board check splits the flow: boards go to the board confirmation
                    // with their boardId, and magazines go to the magazine delete dialog.
                    if (section.isBoard) {
                        BoardActions.confirmDeleteSection(
                                section, flipboardActivity, section.boardId, navMethod, navFrom)
                    } else {
                        showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
                    }
                })
            }
        }
    }
}
