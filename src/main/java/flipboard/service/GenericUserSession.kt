/*
 * Wraps a UserSession in a UserScope and adds no state of its own.
 */
package flipboard.service

class GenericUserSession(user: UserSession) : UserScope(user)
