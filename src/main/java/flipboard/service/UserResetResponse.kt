package flipboard.service

/**
 * The first object of a main-API reply, read to see whether the server asks the app to reset the
 * user: a "meta" object whose action is "resetUser".
 */
class UserResetResponse(val type: String? = null, val action: String? = null) {
    fun shouldReset(): Boolean = type?.contains("meta") == true && action == "resetUser"
}
