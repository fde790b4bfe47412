package flipboard.service

/**
 * Adding a favorite failed because the home carousel holds the most favorites it can.
 */
class FavoritesLimitException(message: String) : Exception(message)
