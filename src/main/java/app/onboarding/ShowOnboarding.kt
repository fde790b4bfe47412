/*
 * FirstLaunchState subtype carrying one flag; as a plain class, its instances compare by identity.
 */
package app.onboarding

class ShowOnboarding(val shouldShowOnboardingActivity: Boolean): FirstLaunchState()
