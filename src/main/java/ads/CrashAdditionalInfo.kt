/*
 * Attaches a plain-text file named additional_info.txt to each crash report the crash library
 * processes. The file carries the app version, storage, screen, crash and current-user debug
 * details, all read from the app's manager singleton when getErrorAttachments is called.
 */
package ads

import flipboard.service.FlipboardManager
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport

class CrashAdditionalInfo : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        // Sections are separated by blank lines. Every value comes from FlipboardManager.instance
        // and its current user, so both must exist whenever a report is prepared.
        val attachment = ErrorAttachmentLog.attachmentWithText(
                "Additional Info: \n\n" +
                        "appVersion: ${FlipboardManager.instance.apiClient.appVersion}\n" +
                        "systemInfo: ${FlipboardManager.instance.storageInfo}\n" +
                        "displayInfo: ${FlipboardManager.instance.screenInfo}\n\n" +
                        "crashInfo: ${FlipboardManager.instance.crashInfo}\n\n" +
                        "userInfo: ${FlipboardManager.instance.currentUser.describeUserDebug()}",
                "additional_info.txt")
        return listOf(attachment)
    }
}
