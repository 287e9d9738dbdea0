package net.alvorix.academyapp.data

/**
 * Outcome of a certificate verification lookup.
 * A failed lookup carries [found]=false and may carry a [lookupError].
 */
data class VerifyResult(
    val found: Boolean,
    val name: String? = null,
    val track: String? = null,
    val trackName: String? = null,
    val certificate: String? = null,
    val issued: String? = null,
    val status: String,
    val valid: Boolean,
    val lookupError: String? = null,
)
