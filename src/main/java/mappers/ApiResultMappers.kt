package mappers

import api.ApiError
import api.ApiResult
import com.flipboard.networking.flap.data.FlapResult

/**
 * Turns a network result into the app's result: a success whose body [transform] maps to a value
 * is Success; a success it maps to null (with the server's reason, when its reply gives one), and
 * every network failure, is a Failure.
 */
fun <T : Any, E : Any, R> com.slack.eithernet.ApiResult<T, E>.toApiResult(transform: (T) -> R?): ApiResult<R> =
    when (this) {
        is com.slack.eithernet.ApiResult.Success -> transform(value)?.let { ApiResult.Success(it) }
            ?: ApiResult.Failure(ApiError.Unknown((value as? FlapResult)?.message ?: "The reply held no result"))
        is com.slack.eithernet.ApiResult.Failure.NetworkFailure -> ApiResult.Failure(ApiError.Unknown(error.message))
        is com.slack.eithernet.ApiResult.Failure.UnknownFailure -> ApiResult.Failure(ApiError.Unknown(error.message))
        is com.slack.eithernet.ApiResult.Failure.HttpFailure -> ApiResult.Failure(ApiError.Unknown("HTTP $code"))
        is com.slack.eithernet.ApiResult.Failure.ApiFailure -> ApiResult.Failure(ApiError.Unknown(error?.toString()))
    }
