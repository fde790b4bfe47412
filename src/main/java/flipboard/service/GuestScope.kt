/*
 * Passes a UserSession straight to UserScope, adding nothing of its own.
 */
package flipboard.service

class GuestScope(user: UserSession) : UserScope(user)
