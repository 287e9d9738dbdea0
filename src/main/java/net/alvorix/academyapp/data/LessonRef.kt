/*
 * Lesson summary entry; done stays null when omitted, which differs from an explicit false.
 */
package net.alvorix.academyapp.data

data class LessonRef(
  val slug: String,
  private val id: String,
  val title: String,
  val minutes: Int,
  val done: Boolean? = null,
)
