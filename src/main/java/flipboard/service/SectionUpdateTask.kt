package flipboard.service

/**
 * The server accepted a change of section's own information (its title or description): views that
 * show it read it again.
 */
class SectionUpdateTask(user: UserSession, section: Section) : SectionSession(user, section)
