package net.alvorix.academyapp.data

import org.json.JSONObject

/**
 * Result of an API call. Success carries the parsed body and the HTTP status; failure carries
 * the HTTP status, the server's message, and optionally a machine reason and the parsed body.
 */
sealed class ApiResult<out T> {
    /**
     * status keeps the actual success code, so callers can tell one 2xx from another.
     */
    data class Ok<T>(val value: T, val status: Int) : ApiResult<T>()
    /**
     * Carries no value, so it fits any ApiResult<T> through the out variance.
     */
    data class Err(
        val status: Int,
        val serverMessage: String?,
        val reason: String? = null,
        val body: JSONObject? = null
    ) : ApiResult<Nothing>()
}
