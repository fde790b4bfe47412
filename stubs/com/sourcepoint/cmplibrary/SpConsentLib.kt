// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary:cmplibrary, not served by Maven Central).
// With no Sourcepoint server, no consent message or privacy manager is shown: a load answers at once with the
// consent stored on the device (see com.sourcepoint.cmplibrary.util), on the main thread, as the SDK does.
package com.sourcepoint.cmplibrary

import android.os.Handler
import android.os.Looper
import com.sourcepoint.cmplibrary.creation.SpConfig
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.util.userConsents

interface SpConsentLib {
    /** Loads the consent message of the configured campaigns for the user [authId] (null: anonymous). */
    fun loadMessage(authId: String?)

    /** Opens the privacy manager [pmId] of [campaignType] on [pmTab]. */
    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType)

    /** Stops calling the client; the library is not used after this. */
    fun dispose()
}

internal class LocalSpConsentLib(
    private val activity: android.app.Activity,
    private val spConfig: SpConfig,
    private val spClient: SpClient,
) : SpConsentLib {
    private val handler = Handler(Looper.getMainLooper())
    private var disposed = false

    override fun loadMessage(authId: String?) = finish()

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        if (campaignType !in spConfig.campaigns) {
            post { spClient.onError(IllegalArgumentException("campaign $campaignType is not configured")) }
            return
        }
        finish()
    }

    private fun finish() = post {
        val consents = userConsents(activity)
        spClient.onConsentReady(consents)
        spClient.onSpFinished(consents)
    }

    private fun post(block: () -> Unit) {
        handler.post { if (!disposed) block() }
    }

    override fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
    }
}
