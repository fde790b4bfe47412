package flipboard.gui.section

import com.flipboard.data.models.ValidSectionLink

/** Opens the section a link points to: [SectionLinkHandler] does the work. */
object SectionLauncher {
    fun fromLink(link: ValidSectionLink): SectionLinkHandler = SectionLinkHandler.build(link)
}
