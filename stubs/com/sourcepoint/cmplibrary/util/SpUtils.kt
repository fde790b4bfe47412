// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central): the consent
// the library keeps on the device, in the default shared preferences under its "sp." keys.
package com.sourcepoint.cmplibrary.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.exposed.CCPAConsent
import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent
import com.sourcepoint.cmplibrary.model.exposed.SPCCPAConsent
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent

private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

private fun key(campaign: CampaignType, name: String) = "sp.${campaign.name.lowercase()}.$name"

/** The stored consent of each campaign; a campaign with nothing stored is null. */
fun userConsents(context: Context): SPConsents {
    val p = prefs(context)
    val gdpr = p.getString(key(CampaignType.GDPR, "euconsent"), null)
    val ccpa = p.getString(key(CampaignType.CCPA, "uspstring"), null)
    return SPConsents(
        gdpr?.let { SPGDPRConsent(GDPRConsent(it, campaignApplies(context, CampaignType.GDPR))) },
        ccpa?.let { SPCCPAConsent(CCPAConsent(it, campaignApplies(context, CampaignType.CCPA))) },
    )
}

/** Whether [campaign]'s rules apply to this user, as last stored. */
fun campaignApplies(context: Context, campaign: CampaignType): Boolean =
    prefs(context).getBoolean(key(campaign, "applies"), false)

/** Removes every consent value the library stored. */
fun clearAllData(context: Context) {
    val p = prefs(context)
    p.edit().apply { p.all.keys.filter { it.startsWith("sp.") }.forEach { remove(it) } }.apply()
}
