package flipboard.service

/**
 * Items of the user were marked read or unread; posted on SocialService.scopeEvents.
 */
class ReadStateChangedEvent(user: UserSession) : UserScope(user)
