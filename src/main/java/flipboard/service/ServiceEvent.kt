/*
 * Subclasses UserScope with a UserSession and adds no members.
 */
package flipboard.service

class ServiceEvent(user: UserSession) : UserScope(user)
