package flipboard.tv

import flipboard.service.Section
import sections.SectionFilters

/**
 * A [Function1] which filters sections based on [SectionFilters.isVisibleOnTv].
 */
internal object SectionVisibilityFilter : (Section) -> Boolean {
    /**
     * True keeps the section in the TV table of contents.
     */
    override fun invoke(input: Section): Boolean {
        return SectionFilters.isVisibleOnTv(input)
    }
}
