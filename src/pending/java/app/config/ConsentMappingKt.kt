/*
 * Returns null unless c has CCPA consent. Otherwise it passes i, or a new gk.a_2 when i is null,
 * to hk.a_2.a.
 */
package app.config

import jk.q_2

fun q_2.toConsentInfo(): ck.b_2? {
    return when {
        c.hasCcpaConsent -> i ?: gk.a_2()
        else -> null
    }?.let { hk.a_2.a(it) }
}
