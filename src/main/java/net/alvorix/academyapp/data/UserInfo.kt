package net.alvorix.academyapp.data

/** User profile and preferences. */
data class UserInfo(
    val displayName: String,
    val certName: String,
    val email: String,
    val promo: Boolean,
    val registry: Boolean,
    val leaderboard: Boolean,
    val notifyCertAnniversary: Boolean,
)
