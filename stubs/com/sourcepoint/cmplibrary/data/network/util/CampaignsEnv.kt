// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central).
package com.sourcepoint.cmplibrary.data.network.util

/** Which Sourcepoint campaigns (staging or public) a property loads. */
enum class CampaignsEnv { STAGE, PUBLIC }
