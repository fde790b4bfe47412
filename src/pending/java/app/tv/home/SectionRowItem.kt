package app.tv.home

import com.flipboard.data.models.ValidSectionLink

/**
 * No view type is passed to HomeItem; reading sectionLink before assignment throws.
 */
internal class SectionRowItem protected constructor() : HomeItem(null) {
    lateinit var sectionLink: ValidSectionLink
        private set
}
