/*
 * Flips the first group's expanded flag by reading it through SourceGroupFlags and writing back
 * its negation.
 */
package com.flipboard.customFeed

import k0.k1_2

private class ToggleFirstSourceGroup(
    private val expanded: k1_2<Boolean>,
) : () -> Unit {
    override fun invoke() {
        SourceGroupFlags.writeFirstGroup(expanded, !SourceGroupFlags.readFirstGroup(expanded))
    }
}
