package flipboard.service

/**
 * The user made a new board (custom feed) with the given id.
 */
class BoardCreatedEvent(user: UserSession, val boardId: String) : UserScope(user)

/**
 * The user changed the board that section shows.
 */
class BoardUpdatedEvent(user: UserSession, section: Section) : SectionSession(user, section)
