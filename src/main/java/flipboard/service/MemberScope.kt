/*
 * Hands its UserSession to UserScope unchanged; it declares no members.
 */
package flipboard.service

class MemberScope(user: UserSession) : UserScope(user)
