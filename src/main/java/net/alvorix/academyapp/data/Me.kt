/*
 * Immutable user snapshot: enrolled strings, per-key quiz bests and track progress, and
 * certificates both as a map and as a list.
 */
package net.alvorix.academyapp.data

data class Me(
  val user: UserInfo,
  val enrolled: List<String>,
  private val imported: Boolean,
  private val lessons: Set<String>,
  val quizzes: Map<String, QuizBest>,
  val tracks: Map<String, TrackProgress>,
  private val certs: Map<String, String>,
  val certList: List<CertEntry>,
)
