/*
 * Holds a menu entry's name string resource, its icon drawable resource and the action to run,
 * each exposed through a getter.
 */
package flipboard.gui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class MenuOption(
        @StringRes private val optionNameResId: Int,
        @DrawableRes private val optionIconResId: Int,
        private val optionAction: () -> Unit
) {

    fun getAction(): () -> Unit {
        return optionAction
    }

    @DrawableRes
    fun getIconResId(): Int {
        return optionIconResId
    }

    @StringRes
    fun getNameResId(): Int {
        return optionNameResId
    }

}
