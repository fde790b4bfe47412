/*
 * Mention callback passing the tapped mention and the header's sectionLinks, read at call time, to
 * presenter.addMatchingSectionLinks.
 */
package com.flipboard.commentary

import commentaryviews.CommentHeaderViews
import sectionlinks.Mention

internal class CommentHeaderMentionAction(
    private val presenter: CommentaryPresenter,
    private val header: CommentHeaderViews
) : Function1<Mention, Unit> {
    override fun invoke(mention: Mention) {
        presenter.addMatchingSectionLinks(mention, header.sectionLinks)
    }
}
