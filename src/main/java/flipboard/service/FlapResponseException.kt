package flipboard.service

/**
 * The server answered a request, but with a failure (its reply said success false); the request may
 * be tried again.
 */
open class FlapResponseException(message: String?) : RuntimeException(message)
