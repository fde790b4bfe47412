// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central): the property
// configuration and its builder DSL.
package com.sourcepoint.cmplibrary.creation

import com.sourcepoint.cmplibrary.data.network.util.CampaignsEnv
import com.sourcepoint.cmplibrary.exception.CampaignType

class SpConfig(
    val accountId: Int,
    val propertyId: Int,
    val propertyName: String,
    val campaignsEnv: CampaignsEnv,
    val campaigns: List<CampaignType>,
)

class SpConfigDataBuilder {
    private var accountId = 0
    private var propertyId = 0
    private var propertyName = ""
    private var campaignsEnv = CampaignsEnv.PUBLIC
    private val campaigns = ArrayList<CampaignType>()

    fun addAccountId(accountId: Int) = apply { this.accountId = accountId }
    fun addPropertyId(propertyId: Int) = apply { this.propertyId = propertyId }
    fun addPropertyName(propertyName: String) = apply { this.propertyName = propertyName }
    fun addCampaignsEnv(campaignsEnv: CampaignsEnv) = apply { this.campaignsEnv = campaignsEnv }
    fun addCampaign(campaignType: CampaignType) = apply { if (campaignType !in campaigns) campaigns += campaignType }

    fun build() = SpConfig(accountId, propertyId, propertyName, campaignsEnv, campaigns.toList())
}

fun config(dsl: SpConfigDataBuilder.() -> Unit): SpConfig = SpConfigDataBuilder().apply(dsl).build()
