package app.session

/**
 * The local time (milliseconds) the server reads the current favorites for.
 */
val currentSession: Long
    get() = System.currentTimeMillis()
