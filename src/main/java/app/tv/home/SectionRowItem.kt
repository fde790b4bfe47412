/*
 * Wraps a single section link for a SECTION_ROW entry; only this class assigns it.
 */
package app.tv.home

import com.flipboard.data.models.ValidSectionLink

/**
 * Reading sectionLink before assignment throws.
 */
internal class SectionRowItem protected constructor() : HomeItem(TvContentAdapter.ViewType.SECTION_ROW) {
    lateinit var sectionLink: ValidSectionLink
        private set
}
