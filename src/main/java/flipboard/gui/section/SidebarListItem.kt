package flipboard.gui.section

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import flipboard.model.Image

/**
 * A row of the content guide that [FastSectionSwitcher] shows under the section header; the
 * [SectionItemAdapter] picks the row layout by the item's type.
 */
sealed class SidebarListItem(val viewType: Int) {
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ACTION = 1
        const val TYPE_SECTION = 2
    }
}

/**
 * A group header: the category title, with an optional action button (e.g. "Edit") at its end.
 */
class FeedItemView(
    val category: String?,
    val actionText: String? = null,
    val onActionButtonClick: (() -> Unit)? = null,
) : SidebarListItem(TYPE_HEADER)

/**
 * A row that starts an action (add sources, add contributors): an icon, a title and a description.
 */
class ActionRowItem(
    val title: String,
    val description: String?,
    @DrawableRes val iconResId: Int,
    val onItemClick: () -> Unit,
) : SidebarListItem(TYPE_ACTION)

/**
 * A row naming a section, source or person: image at the start (from [image], else [imageUrl];
 * [leftImagePlaceholderResId] until it loads), title and subtitle, and an optional button at the end.
 */
class SectionRowItem(
    val title: String?,
    val subtitle: String?,
    val service: String? = null,
    val image: Image? = null,
    val imageUrl: String? = null,
    @DrawableRes val leftImagePlaceholderResId: Int = 0,
    val isLeftImageCircular: Boolean = false,
    val onItemClick: () -> Unit,
    @DrawableRes val rightButtonDrawable: Int = 0,
    @AttrRes val rightButtonFillAttr: Int = 0,
    val onRightButtonClick: (() -> Unit)? = null,
) : SidebarListItem(TYPE_SECTION) {
    /** The address of the image to show at the start, or null for the placeholder alone. */
    val leftImageUrl: String?
        get() = image?.smallURL ?: image?.mediumURL ?: image?.largeURL ?: imageUrl
}
