package links

import com.flipboard.data.models.ValidSectionLink

/**
 * Picks among the section links of a comment: the links that stand for words inside its text
 * (mentions, which have a range) are left aside, the others name who posted it (the first) and
 * where it went (the last).
 */
object SectionLinkUtils {
    fun firstLink(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { it.range == null }

    fun lastLink(links: List<ValidSectionLink>): ValidSectionLink? = links.lastOrNull { it.range == null }
}
