package net.alvorix.academyapp.ui

/**
 * The page currently drilled into: a track's road, a lesson, or an exam.
 */
sealed interface Detail {
    data class Road(val trackSlug: String) : Detail
    /**
     * Only `track` is readable from outside; `course` and `lesson` still count in equality.
     */
    data class Lesson(val track: String, private val course: String, private val lesson: String) : Detail
    data class Exam(
        val track: String,
        val kind: String,
        val course: String?,
        val mode: String?,
    ) : Detail
}
