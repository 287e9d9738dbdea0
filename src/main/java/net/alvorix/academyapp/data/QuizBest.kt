/*
 * Records a quiz's best percentage score and whether it passed.
 */
package net.alvorix.academyapp.data

data class QuizBest(val pct: Int, val passed: Boolean)
