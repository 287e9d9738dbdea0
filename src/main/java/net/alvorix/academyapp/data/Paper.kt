package net.alvorix.academyapp.data

/**
 * A server-drawn question paper. Fields the paper kind doesn't use stay
 * null or zero.
 */
data class Paper(
  val paper: String,
  val code: String,
  val kind: String,
  private val track: String,
  private val course: String? = null,
  val mode: String? = null,
  val attemptNo: Int = 0,
  val total: Int = 0,
  val limitSeconds: Int = 0,
  private val expiresAt: Long = 0,
  val questions: List<CheckQ>,
)
