package net.alvorix.academyapp.data

/** Score for one domain: correct answers out of total, and the percentage. */
data class DomainBreakdown(val domain: String, val label: String, val correct: Int, val total: Int, val pct: Int)
