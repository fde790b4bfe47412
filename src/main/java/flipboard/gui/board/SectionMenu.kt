/*
 * Adds one item to an OverflowMenu, chosen by the section's editability or by whether the user
 * owns it. Each item runs onSelect before opening its follow-up screen and passes the navigation
 * method and origin along.
 */
package flipboard.gui.board

import app.boards.FollowedTopicNavigator
import app.boards.showMagazineSettingsMenu
import app.boards.BoardActions.showSectionActionsMenu
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util2.StringFormatter

internal fun OverflowMenu.showSectionActions(
  flipboardActivity: FlipboardActivity,
  section: Section,
  navMethod: UsageEvent.MethodEventData,
  navFrom: String,
  onSelect: () -> Unit,
) {
  when {
    // Editable sections get an edit item that leads to the section actions menu. All other
    // sections get a personalize item.
    section.isEditable() -> {
      val sectionTitle = section.title
      val itemTitle: String = flipboardActivity.getString(R.string.action_sheet_edit_section_format).let {
        StringFormatter.format(it, sectionTitle)
      }
      addTitledItem(itemTitle) {
        onSelect()
        showSectionActionsMenu(flipboardActivity, section, navMethod, navFrom)
      }
    }
    else -> {
      addItem(R.string.magazine_menu_personalize) {
        onSelect()
        BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom) {
          // The presenter's callback value is passed on to open the followed topic with the same
          // activity and origin.
          FollowedTopicNavigator.openFollowedTopic(flipboardActivity, section, navFrom, it)
        }
      }
    }
  }
}

// Similar to showSectionActions, but only shows the "edit magazine" option for magazines authored by the user
internal fun OverflowMenu.showEditSectionIfOwner(
  flipboardActivity: FlipboardActivity,
  section: Section,
  navMethod: UsageEvent.MethodEventData,
  navFrom: String,
  onSelect: () -> Unit,
) {
  // Finds the section's magazine target among the user's magazines. A null result means no match,
  // so no item is added.
  val magazine = FlipboardManager.getInstance().user.findMagazine(section.meta.magazineTarget)
  val userId = FlipboardManager.getInstance().user.uid
  // Only the magazine's author gets the item. Otherwise the menu is left unchanged.
  if (magazine != null && userId == magazine.author.userid) {
    val sectionTitle = section.title
    val itemTitle: String = flipboardActivity.getString(R.string.action_sheet_edit_section_format).let {
      StringFormatter.format(it, sectionTitle)
    }
    addTitledItem(itemTitle) {
      onSelect()
      showMagazineSettingsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
    }
  }
}
