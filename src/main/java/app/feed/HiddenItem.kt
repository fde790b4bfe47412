package app.feed

import androidx.annotation.StringRes

/** The row in place of an item the user hid, saying why ([messageRes]). */
class HiddenItem(@StringRes val messageRes: Int) : PackageItem(CardType.Type.ItemViewType.ITEM_HIDDEN, false, true, true)
