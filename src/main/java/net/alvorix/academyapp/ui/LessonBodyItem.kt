/*
 * Lazy-list item wrapper that renders a lesson's body by passing the view model, lesson payload,
 * Reduce Motion flag and navigation callback unchanged to LessonBody.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.alvorix.academyapp.data.LessonPayload

internal class LessonBodyItem(
    private val vm: AcademyViewModel,
    private val lesson: LessonPayload,
    private val reduced: Boolean,
    private val onNavigateLesson: (String, String, String) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        LessonBody(vm, lesson, reduced, onNavigateLesson)
    }
}
