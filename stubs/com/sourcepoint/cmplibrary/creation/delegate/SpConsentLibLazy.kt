// Stand-in for the Sourcepoint consent SDK (com.sourcepoint.cmplibrary, not served by Maven Central): builds the
// library on first use from what the DSL sets.
package com.sourcepoint.cmplibrary.creation.delegate

import android.app.Activity
import com.sourcepoint.cmplibrary.LocalSpConsentLib
import com.sourcepoint.cmplibrary.SpClient
import com.sourcepoint.cmplibrary.SpConsentLib
import com.sourcepoint.cmplibrary.creation.SpConfig

class SpCmpBuilder {
    var activity: Activity? = null
    var spClient: SpClient? = null
    var spConfig: SpConfig? = null
    /** The publisher's id for the user, to share consent across their devices. */
    var authId: String? = null

    fun build(): SpConsentLib = LocalSpConsentLib(
        checkNotNull(activity) { "activity is required" },
        checkNotNull(spConfig) { "spConfig is required" },
        checkNotNull(spClient) { "spClient is required" },
    )
}

fun spConsentLibLazy(dsl: SpCmpBuilder.() -> Unit): Lazy<SpConsentLib> = lazy { SpCmpBuilder().apply(dsl).build() }
