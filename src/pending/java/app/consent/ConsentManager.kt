/*
 * Contract for a consent manager that also acts as a network context and a campaign manager.
 * requestConsent reports a result, a dismissal or an error through callbacks. loadCampaign loads a
 * campaign for an embedded item and returns a Task of its data.
 */
package app.consent

import campaign.CampaignManager
import campaigndata.CampaignData
import campaignevents.CampaignEvent
import campaignparams.CampaignParams
import consentrequest.ConsentRequest
import consentrequest.ConsentResult
import embed.EmbeddedItem
import execution.Task
import network.NetworkContext

interface ConsentManager : NetworkContext, CampaignManager {

    /**
     * The empty companion lets factory extensions such as createConsentManager be called on the
     * interface name.
     */
    companion object

    fun requestConsent(
        activity: ConsentRequest,
        onResult: (ConsentResult) -> Unit,
        onDismissed: () -> Unit,
        onError: (Throwable, Boolean) -> Unit
    )

    fun loadCampaign(
        item: EmbeddedItem,
        params: CampaignParams,
        onLoaded: (CampaignEvent) -> Unit,
        campaignUrl: String?
    ): Task<CampaignData>
}
