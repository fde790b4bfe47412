/*
 * True when any element's a equals b_2.CCPA; an empty list gives false.
 */
package app.config

import fk.b_2
import jk.p_2

val List<p_2>.hasCcpaConsent: Boolean
    get() = any { it.a == b_2.CCPA }
