/*
 * Immutable triple of strings; status is private yet still counts in the generated equality and
 * hashCode.
 */
package net.alvorix.academyapp.data

data class IssueResult(
  val code: String,
  val url: String,
  private val status: String,
)
