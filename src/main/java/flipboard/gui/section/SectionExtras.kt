package flipboard.gui.section

/** Extras of the section screen's intent. */
object SectionExtras {
    /** The section was opened from the briefing's table of contents. */
    const val EXTRA_OPENED_FROM_BRIEFING = "extra_opened_from_briefing"
}
