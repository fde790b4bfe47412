/*
 * Ties an Account to a UserSession through UserScope and exposes the account.
 */
package flipboard.service

class AccountSession(user: UserSession, val account: Account) : UserScope(user)
