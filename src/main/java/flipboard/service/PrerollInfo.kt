/*
 * Holds a preroll reason and an optional ad tag URI that can be changed.
 */
package flipboard.service

import android.net.Uri
import flipboard.toolbox.usage.UsageEvent

data class PrerollInfo(val reason: UsageEvent.PrerollReason, var adTagUri: Uri? = null)
