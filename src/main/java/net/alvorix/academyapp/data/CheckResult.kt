package net.alvorix.academyapp.data

/** Check result for a single answer. `explain` is the optional rationale. */
data class CheckResult(val correct: Boolean, val explain: String?)
