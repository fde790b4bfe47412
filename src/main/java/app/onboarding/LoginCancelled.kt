/*
 * Payload-free FirstLaunchState subtype; as a plain class, its instances compare by identity.
 */
package app.onboarding

class LoginCancelled: FirstLaunchState()
