package app.briefing.items

/**
 * Ordered list of item view types.
 */
val viewTypes = listOf(4, 0, 5, 1, 9, 17, 10)
