/*
 * Holds three integers for a quiz: draw, pass percentage and pool.
 */
package net.alvorix.academyapp.data

data class QuizInfo(val draw: Int, val passPct: Int, val pool: Int)
