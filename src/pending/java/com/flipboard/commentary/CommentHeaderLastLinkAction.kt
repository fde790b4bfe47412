/*
 * Click callback that opens the last of the header's section links through the presenter; it does
 * nothing when the header has no sectionLinks or lastLink returns null.
 */
package com.flipboard.commentary

import commentaryviews.CommentHeaderViews
import sectionlinks.SectionLinkUtils

internal class CommentHeaderLastLinkAction(
    private val header: CommentHeaderViews,
    private val presenter: CommentaryPresenter
) : Function0<Unit> {
    override fun invoke() {
        val sectionLinks = header.sectionLinks
        if (sectionLinks != null) {
            val link = SectionLinkUtils.lastLink(sectionLinks)
            if (link != null) {
                presenter.onSectionLinkClicked(link)
            }
        }
    }
}
