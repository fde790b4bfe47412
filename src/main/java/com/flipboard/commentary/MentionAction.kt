/*
 * Mention callback that hands the tapped mention, with the held commentary's sectionLinks, to the
 * presenter's addMatchingSectionLinks.
 */
package com.flipboard.commentary

import com.flipboard.data.models.Commentary
import mentions.Mention

internal class MentionAction(
    private val presenter: CommentaryPresenter,
    private val commentary: Commentary
) : Function1<Mention, Unit> {
    override fun invoke(mention: Mention) {
        presenter.addMatchingSectionLinks(mention, commentary.sectionLinks)
    }
}
