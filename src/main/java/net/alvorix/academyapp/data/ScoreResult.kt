/*
 * Bundles a scored attempt's outcome: score, total, percentage against the pass threshold,
 * lateness and invalidation state, optional strings, review items, breakdowns and missed notes.
 */
package net.alvorix.academyapp.data

data class ScoreResult(
    val scored: Boolean, val late: Boolean, val message: String?,
    val score: Int, val total: Int, val pct: Int, val passed: Boolean, val passPct: Int,
    val flags: List<String>, val mode: String?, val kind: String?,
    val invalidated: Boolean, val autoNote: String?,
    val token: String?,
    val review: List<ReviewItem>, val breakdown: List<DomainBreakdown>, val missed: List<MissedNote>,
)
