/*
 * Click callback for a commentary's section links crumb that opens the first link through the
 * presenter, or does nothing when sectionLinks or its first link is null.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import sectionlinks.SectionLinkUtils

internal class SectionLinkAction(
    private val commentary: Commentary,
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        val sectionLinks = commentary.sectionLinks
        if (sectionLinks != null) {
            val link = SectionLinkUtils.firstLink(sectionLinks)
            if (link != null) {
                presenter.onSectionLinkClicked(link)
            }
        }
    }
}
