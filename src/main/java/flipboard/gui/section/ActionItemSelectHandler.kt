/*
 * Click handler for one topic row in an action list. Each call flips the row's selected state,
 * then restyles the row's title and check icon to match. It also adds or removes its topic option
 * in a set shared with the caller. That shared set is the handler's only output, so the code that
 * builds the rows reads it afterwards to learn which options were picked.
 */
package flipboard.gui.section

import android.view.View
import ads.ActionListItemHolder
import app.util2.getColorCompat
import app.util2.resolveAttrData
import flipboard.activities.FlipboardActivity
import flipboard.core.R

class ActionItemSelectHandler(
    private val activity: FlipboardActivity,
    private val selectedOptions: MutableSet<ItemOverflowMenu.TopicOption>,
    private val option: ItemOverflowMenu.TopicOption,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(actionItemViewHolder: ActionListItemHolder) {
        toggleActionItem(actionItemViewHolder)
    }

    private fun toggleActionItem(actionItemViewHolder: ActionListItemHolder) {
        // The view's own selected flag is the source of truth here, so a second tap on the same
        // row undoes the first.
        actionItemViewHolder.rootView.isSelected = actionItemViewHolder.rootView.isSelected.not()
        val isSelected = actionItemViewHolder.rootView.isSelected
        actionItemViewHolder.titleView.apply {
            setTextColor(
                when {
                    isSelected -> activity.getColorCompat(R.color.brand_red)
                    else -> activity.resolveAttrData(R.attr.textPrimary)
                }
            )
        }
        actionItemViewHolder.selectedIconView.visibility =
            when {
                isSelected -> View.VISIBLE
                else -> View.INVISIBLE
            }
        when {
            isSelected -> selectedOptions.add(option)
            else -> selectedOptions.remove(option)
        }
    }
}
