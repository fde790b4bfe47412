/*
 * Flips the third group's expanded flag by reading it through SourceGroupFlags and writing back
 * its negation.
 */
package com.flipboard.customFeed

import k0.k1_2

private class ToggleThirdSourceGroup(
    private val expanded: k1_2<Boolean>,
) : () -> Unit {
    override fun invoke() {
        SourceGroupFlags.writeThirdGroup(expanded, !SourceGroupFlags.readThirdGroup(expanded))
    }
}
