/*
 * Mention callback passing the tapped mention and the section links of uiState.header(), fetched
 * at call time, to addMatchingSectionLinks.
 */
package com.flipboard.commentary

import commentary2.CommentaryUiState
import sectionlinks.Mention

internal class HeaderMentionAction(
    private val presenter: CommentaryPresenter,
    private val uiState: CommentaryUiState
) : Function1<Mention, Unit> {
    override fun invoke(mention: Mention) {
        presenter.addMatchingSectionLinks(mention, uiState.header().sectionLinks)
    }
}
