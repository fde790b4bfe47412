package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * The envelope of every Flap reply: `success` tells whether the API did what was asked, even when
 * the HTTP call itself went through; `message` carries the server's reason on failure.
 */
@Serializable
open class FlapResult {
    var success: Boolean = false
    @field:com.google.gson.annotations.SerializedName(value = "message", alternate = ["errormessage"])
    var message: String? = null

    val isSuccess: Boolean get() = success
}

/** A Flap reply whose payload is one string (a reserved short URL, an uploaded image's URL...). */
@Serializable
class StringFlapResult : FlapResult() {
    var result: String? = null
}

/** A Flap reply that lists objects of one kind. */
@Serializable
class FlapListResponse<T>(val items: List<T>? = null) : FlapResult()
