/*
 * Forwards each clicked ValidSectionLink unchanged to the presenter's onSectionLinkClicked,
 * holding no state beyond the presenter.
 */
package com.flipboard.commentary

import com.flipboard.data.models.ValidSectionLink

internal class SectionLinkClickAction(
    private val presenter: CommentaryPresenter,
) : Function1<ValidSectionLink, Unit> {
    override fun invoke(link: ValidSectionLink) {
        presenter.onSectionLinkClicked(link)
    }
}
