/*
 * Wraps a UserSession in a UserScope and has no members of its own.
 */
package flipboard.service

class UserScopeSession(user: UserSession) : UserScope(user)
