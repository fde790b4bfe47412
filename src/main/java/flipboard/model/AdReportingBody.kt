package flipboard.model

import app.json.toJson

/**
 * What an ad report says about the ad: its texts and image as shown, who advertised it, the ad
 * network adapter that filled it, its ad server values and the Google ad unit it was shown in.
 */
data class AdReportingBody(
    val title: String?,
    val subtitle: String?,
    val advertiser: String?,
    val adapter: String?,
    val imageUrl: String?,
    val clickValue: String?,
    val impressionValue: String?,
    val flintAdId: String?,
    val orderId: String?,
    val gamUnitId: String?,
) {
    /** The report as the ad report request carries it: this body as JSON, under "adInfo". */
    fun getWrapper(): AdReportingBodyFlapWrapper = AdReportingBodyFlapWrapper(toJson())
}
