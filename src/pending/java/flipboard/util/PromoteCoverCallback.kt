/*
 * Handles the result of a cover-promotion request. Each outcome is logged at debug level when the
 * logger is enabled, then recorded as a change_cover magazine edit whose last argument is 1 on
 * success and 0 on failure.
 */
package flipboard.util

import app.boards.recordMagazineEdit
import flipboard.service.FlipboardRequestService
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * This [FlipboardRequestService.Callback] logs and records whether promoting an item to
 * the cover of a magazine succeeded or failed.
 */
class PromoteCoverCallback(
    private val section: Section,
    private val data: UsageEvent.MethodEventData,
    private val s: String
) : FlipboardRequestService.Callback<Map<String, Any>> {
    override fun onSuccess(result: Map<String, Any>) {
        val log = covers.log
        if (log.isEnabled) {
            // The tag gets the logger's name only when the logger is not the main one.
            val tag = if (log == Logger.MAIN) Logger.getDefaultTag() else Logger.getDefaultTag() + ": " + log.name
            android.util.Log.d(tag, "item has been successfully promoted to cover: $result")
        }
        // The edit is recorded whether or not logging is enabled.
        recordMagazineEdit(section, UsageEvent.EventDataType.change_cover, data, s, 1)
    }

    override fun onFailure(message: String) {
        val log = covers.log
        if (log.isEnabled) {
            val tag = if (log == Logger.MAIN) Logger.getDefaultTag() else Logger.getDefaultTag() + ": " + log.name
            android.util.Log.d(tag, "promoting to cover has failed: $message")
        }
        recordMagazineEdit(section, UsageEvent.EventDataType.change_cover, data, s, 0)
    }
}
