package flipboard.model

import flipboard.gui.PopoverWindow
import flipboard.model.flapresponse.FlipboardBaseResponse

/** What a message to the user is: a tooltip, a dialog, an education screen or a short response. */
enum class UserCommsType { TOOLTIP, DIALOG, EDU, DIRECT_RESPONSE }

/** How a message is shown. */
enum class UserCommsDisplayType { HINT, SLIDE_UP_SHEET, FULL_SCREEN, SNACKBAR, TOAST }

/** What accepting a message does: show the next message (value is its id), open a URL, or custom. */
enum class UserCommsActionType { SEQUENCE, CUSTOM, URL }

data class UserCommsAction(val type: UserCommsActionType?, val value: String?)

/** One page of a full-screen education message. */
data class UserCommsPage(
    val id: String?,
    val title: String?,
    val text: String?,
    val subtitle: String?,
    val image: Image?,
    val darkImage: Image?,
)

/**
 * A message to the user (education, tip, dialog), from the server or the app's own catalog.
 */
data class UserCommsItem(
    val id: String?,
    val type: UserCommsType?,
    val title: String?,
    val body: String?,
    val displayType: UserCommsDisplayType?,
    val primaryCTA: String?,
    val secondaryCTA: String?,
    val primaryActions: UserCommsAction?,
    val eduPages: List<UserCommsPage>?,
    val durationMillis: Int = 0,
    /** For a tooltip: whether it opens above/below (VERTICAL) or beside its anchor. */
    val tooltipOrientation: PopoverWindow.Orientation? = null,
) {
    val description: String? get() = body
    val displayStyleType: UserCommsDisplayType? get() = displayType
    val acceptButtonTitle: String? get() = primaryCTA
    val closeButtonTitle: String? get() = secondaryCTA
    val acceptButtonAction: UserCommsAction? get() = primaryActions
    val pages: List<UserCommsPage>? get() = eduPages
    val duration: Int get() = durationMillis

    /** A message that can be shown: it has an id and says what it is and how to show it. */
    fun isValid(): Boolean = id != null && type != null && displayType != null
}

/** The messages the server has for the user. */
class UserCommsResponse : FlipboardBaseResponse() {
    var results: List<UserCommsItem> = emptyList()
}
