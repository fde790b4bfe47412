package social

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedSectionLink

/** The link to the magazine among [links] (where a comment was posted), if there is one. */
fun findMagazineLink(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { it.type == FeedSectionLink.TYPE_MAGAZINE }
