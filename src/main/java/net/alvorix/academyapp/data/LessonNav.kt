/*
 * Course and lesson string pair; LessonPayload holds up to two, as nullable prev and next.
 */
package net.alvorix.academyapp.data

data class LessonNav(val course: String, val lesson: String)
