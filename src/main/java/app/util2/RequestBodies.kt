package app.util2

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private val JSON = "application/json; charset=utf-8".toMediaType()

/** This JSON text as the body of a request (or of one part of a multipart request). */
fun String.toJsonRequestBody(): RequestBody = toRequestBody(JSON)
