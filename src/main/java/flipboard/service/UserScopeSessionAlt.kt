/*
 * Another UserScope over a UserSession, with no members of its own.
 */
package flipboard.service

class UserScopeSessionAlt(user: UserSession) : UserScope(user)
