package flipboard.service

/**
 * The user class is SocialService; callers also name it UserSession and User.
 */
typealias UserSession = SocialService

typealias User = SocialService
