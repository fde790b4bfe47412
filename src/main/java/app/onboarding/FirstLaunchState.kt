/*
 * Sealed base type for the first-launch states that FirstLaunchManager's loginResultSubject
 * carries.
 */
package app.onboarding

sealed class FirstLaunchState {
}
