package net.alvorix.academyapp.data

/** A course in the curriculum, with its modules and optional quiz. */
data class Course(
    val slug: String,
    val title: String,
    val tagline: String,
    val summary: String,
    val certLabel: String,
    val difficulty: String,
    val estMinutes: Int,
    val elective: Boolean,
    val lessonCount: Int,
    val quiz: QuizInfo?,
    /** Per-course state, or null when none was provided. */
    val state: String?,
    val modules: List<Module>,
)
