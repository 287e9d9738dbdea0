package net.alvorix.academyapp.data

// ── Student account / Settings ─────────────────────────────────────────────
// The student's two names (display name and the name on certificates),
// the two visibility choices, and the certificate-anniversary notification.

data class AccountSettings(
    val displayName: String,
    val certName: String,
    val registry: Boolean,
    val leaderboard: Boolean,
    val notifyCertAnniversary: Boolean,
)
