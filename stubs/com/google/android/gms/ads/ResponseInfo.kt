package com.google.android.gms.ads

/**
 * Stand-in for the Google Mobile Ads SDK's description of an ad response (play-services-ads is not
 * on Maven Central): the mediation adapter that filled it.
 */
class ResponseInfo(val mediationAdapterClassName: String?)
