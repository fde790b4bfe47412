/*
 * Fills a section's overflow menu with its home-screen and delete actions. Each entry runs its
 * action only when tapped, passing navMethod and navFrom through for usage logging.
 */
package flipboard.gui.section.component

import app.boards.BoardActions
import app.boards.subscribeWithLoadingAndLog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.io.Favorites
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The actions on a section that its menus share: add it to or remove it from the home screen, delete a board. */
object SectionActionItems {
    fun addItems(menu: OverflowMenu, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDeleteOption: Boolean) {
        // Remove and add never both appear: a section already on the home screen only gets remove,
        // and a section neither there nor favoritable gets neither.
        if (Favorites.containsSection(section)) {
            menu.addItem(R.string.action_sheet_remove_from_home) {
                Favorites.removeFavorite(section, navFrom).subscribeWithLoadingAndLog(activity, navFrom, section,
                        UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
            }
        } else if (section.isFavoritable) {
            menu.addItem(R.string.action_sheet_add_to_home) {
                Favorites.addFavorite(section, navFrom).subscribeWithLoadingAndLog(activity, navFrom, section,
                        UsageEvent.EventDataType.add_to_home, navMethod, navFrom, true)
            }
        }
        // Delete needs both the caller's flag and a board; the confirmation then works on the
        // section's boardId.
        if (showDeleteOption && section.isBoard) {
            menu.addItem(R.string.action_sheet_delete_section) {
                BoardActions.confirmDeleteSection(section, activity, section.boardId, navMethod, navFrom)
            }
        }
    }
}
