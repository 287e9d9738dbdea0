/*
 * Immutable lesson record with ordered blocks, one required check question, optional practice
 * questions and nullable prev/next links; omitted arguments give empty practice and done false.
 */
package net.alvorix.academyapp.data

data class LessonPayload(
  val id: String,
  val track: String,
  private val lang: String,
  val courseSlug: String,
  val courseTitle: String,
  private val moduleTitle: String? = null,
  val title: String,
  val intro: String,
  val minutes: Int,
  val blocks: List<Block>,
  val check: CheckQ,
  val practice: List<CheckQ> = emptyList(),
  val prev: LessonNav? = null,
  val next: LessonNav? = null,
  val done: Boolean = false,
)
