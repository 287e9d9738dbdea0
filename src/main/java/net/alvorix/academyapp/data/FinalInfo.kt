/*
 * Immutable record of four integers; generated equals, hashCode and copy also include the private
 * bankQuestions.
 */
package net.alvorix.academyapp.data

data class FinalInfo(
  private val bankQuestions: Int,
  val draw: Int,
  val minutes: Int,
  val passPct: Int,
)
