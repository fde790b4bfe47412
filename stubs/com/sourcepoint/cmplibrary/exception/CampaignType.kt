// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central).
package com.sourcepoint.cmplibrary.exception

enum class CampaignType { GDPR, CCPA }
