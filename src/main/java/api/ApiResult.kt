package api

/**
 * The outcome the app's repositories hand to view models: [Success] with the value, or [Error]
 * with a message to show. [Failure] is the error a repository builds from an [ApiError].
 */
sealed class ApiResult<out T> {
    class Success<out T>(val value: T) : ApiResult<T>()

    open class Error(val message: String?) : ApiResult<Nothing>()

    /** [code]: the HTTP status of the answer, 0 when there was none. */
    class Failure(val error: ApiError, val code: Int = 0) : Error(error.message)
}

/** Why a request failed. */
sealed class ApiError(val message: String?) {
    /** Nothing more is known than that the request did not give a usable answer. */
    class Unknown(message: String? = null) : ApiError(message)

    /** The server could not be reached. */
    class NetworkError(message: String? = null) : ApiError(message)
}
