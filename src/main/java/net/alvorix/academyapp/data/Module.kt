/*
 * Titled, ordered list of LessonRef entries; equality compares the title and every entry in order.
 */
package net.alvorix.academyapp.data

data class Module(val title: String, val lessons: List<LessonRef>)
