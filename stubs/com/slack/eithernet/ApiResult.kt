// Stands in for Slack's EitherNet (com.slack.eithernet, not served by Maven Central): the result
// type of the app's Retrofit API interfaces and the Retrofit factories that produce it.
package com.slack.eithernet

import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit

/**
 * The outcome of an API call: [Success] with the decoded body, or a [Failure] that says where the
 * call went wrong (the network, the HTTP status, the API, or anything else).
 */
sealed interface ApiResult<out T : Any, out E : Any> {

    class Success<T : Any>(val value: T) : ApiResult<T, Nothing>

    sealed interface Failure<out E : Any> : ApiResult<Nothing, E> {
        /** The request could not be sent or its reply could not be read. */
        class NetworkFailure(val error: IOException) : Failure<Nothing>

        /** Anything else that went wrong, e.g. a body that does not decode. */
        class UnknownFailure(val error: Throwable) : Failure<Nothing>

        /** The server answered with a non-2xx [code]. */
        class HttpFailure<out E : Any>(val code: Int, val error: E?) : Failure<E>

        /** The server answered 2xx but the API reported an error. */
        class ApiFailure<out E : Any>(val error: E?) : Failure<E>
    }

    companion object {
        fun <T : Any> success(value: T): Success<T> = Success(value)
        fun <E : Any> httpFailure(code: Int, error: E? = null): Failure.HttpFailure<E> = Failure.HttpFailure(code, error)
        fun <E : Any> apiFailure(error: E? = null): Failure.ApiFailure<E> = Failure.ApiFailure(error)
        fun networkFailure(error: IOException): Failure.NetworkFailure = Failure.NetworkFailure(error)
        fun unknownFailure(error: Throwable): Failure.UnknownFailure = Failure.UnknownFailure(error)
    }
}

/** Lets an API method return `ApiResult<T, E>` (suspend) or `Call<ApiResult<T, E>>`. */
object ApiResultCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) return null
        val resultType = getParameterUpperBound(0, returnType as ParameterizedType)
        if (getRawType(resultType) != ApiResult::class.java) return null
        return object : CallAdapter<ApiResult<Any, Any>, Call<ApiResult<Any, Any>>> {
            override fun responseType(): Type = resultType
            override fun adapt(call: Call<ApiResult<Any, Any>>): Call<ApiResult<Any, Any>> = ApiResultCall(call)
        }
    }

    /** Never fails: every outcome of the delegate call is delivered as a successful ApiResult. */
    private class ApiResultCall(private val delegate: Call<ApiResult<Any, Any>>) : Call<ApiResult<Any, Any>> {
        override fun enqueue(callback: Callback<ApiResult<Any, Any>>) {
            delegate.enqueue(object : Callback<ApiResult<Any, Any>> {
                override fun onResponse(call: Call<ApiResult<Any, Any>>, response: Response<ApiResult<Any, Any>>) {
                    callback.onResponse(this@ApiResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<ApiResult<Any, Any>>, t: Throwable) {
                    val result = if (t is IOException) ApiResult.networkFailure(t) else ApiResult.unknownFailure(t)
                    callback.onResponse(this@ApiResultCall, Response.success(result))
                }
            })
        }

        override fun execute(): Response<ApiResult<Any, Any>> {
            val result = try {
                toResult(delegate.execute())
            } catch (e: IOException) {
                ApiResult.networkFailure(e)
            } catch (e: Exception) {
                ApiResult.unknownFailure(e)
            }
            return Response.success(result)
        }

        private fun toResult(response: Response<ApiResult<Any, Any>>): ApiResult<Any, Any> =
            if (response.isSuccessful) {
                // A 2xx reply without a body (204) has nothing to decode into the success type.
                response.body() ?: ApiResult.unknownFailure(IllegalStateException("No body in a ${response.code()} response"))
            } else {
                ApiResult.httpFailure(response.code())
            }

        override fun clone(): Call<ApiResult<Any, Any>> = ApiResultCall(delegate.clone())
        override fun isExecuted(): Boolean = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled(): Boolean = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }
}

/** Decodes the body of an `ApiResult<T, E>` method with the next converter for T, as Success. */
object ApiResultConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        if (getRawType(type) != ApiResult::class.java) return null
        val successType = getParameterUpperBound(0, type as ParameterizedType)
        val delegate = retrofit.nextResponseBodyConverter<Any>(this, successType, annotations)
        return Converter<ResponseBody, ApiResult<Any, Any>> { body ->
            val value = delegate.convert(body)
            if (value == null) ApiResult.unknownFailure(IllegalStateException("Null body")) else ApiResult.success(value)
        }
    }
}
