package net.alvorix.academyapp.data

/** Exam attempt count and the remaining cooldown in seconds. */
data class ExamStatus(val attempts: Int, val cooldownSeconds: Int)
