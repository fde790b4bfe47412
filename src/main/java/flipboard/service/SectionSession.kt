/*
 * Ties a Section to a UserSession; it is open so it can be subclassed.
 */
package flipboard.service

open class SectionSession(user: UserSession, val section: Section) : UserScope(user)
