// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central): the user's
// consent per campaign.
package com.sourcepoint.cmplibrary.model.exposed

import com.sourcepoint.cmplibrary.exception.CampaignType

class SPConsents(val gdpr: SPGDPRConsent?, val ccpa: SPCCPAConsent?)

class SPGDPRConsent(val consent: GDPRConsent)

/** [euconsent] is the IAB TCF consent string. */
class GDPRConsent(val euconsent: String, val applies: Boolean)

class SPCCPAConsent(val consent: CCPAConsent)

/** [uspstring] is the IAB US privacy string. */
class CCPAConsent(val uspstring: String, val applies: Boolean)

enum class ActionType { ACCEPT_ALL, REJECT_ALL, SAVE_AND_EXIT, SHOW_OPTIONS, MSG_CANCEL, PM_DISMISS, CUSTOM }

/** A choice the user made in a consent message. */
class ConsentAction(val actionType: ActionType, val campaignType: CampaignType)
