package sections

import flipboard.service.Section

/** Which of the user's sections each screen shows. */
object SectionFilters {
    /** The TV table of contents shows the sections of videos: a video feed, one the server marks with the video icon, or a TV section. */
    fun isVisibleOnTv(section: Section): Boolean = section.feedType == "video" || section.meta.videoIcon || section.hasTvLogo()
}
