package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The body of a failed Flap call. */
@Serializable
data class ErrorResponse(
    @SerialName("errorcode") val code: Int? = null,
    @SerialName("errormessage") val errorMessage: String? = null,
)
