/*
 * Marks one reviewed answer as correct or not, with an optional explanation.
 */
package net.alvorix.academyapp.data

data class ReviewItem(val correct: Boolean, val answer: Int, val explain: String?)
