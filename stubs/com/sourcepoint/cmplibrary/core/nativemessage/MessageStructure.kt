// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central).
package com.sourcepoint.cmplibrary.core.nativemessage

import com.sourcepoint.cmplibrary.exception.CampaignType

/** A consent message the app draws itself: its campaign and texts. */
class MessageStructure(val campaignType: CampaignType, val title: String?, val body: String?)
