/*
 * Draws one core course as a road card followed by a 12 dp gap. It works as an item lambda that a
 * lazy list calls with its scope and a position. The view model, track, callbacks and reduced flag
 * all come from the constructor, so the list supplies only the index.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.Course
import net.alvorix.academyapp.data.Track

internal class CoreCourseItem(
    private val items: List<Course>,
    private val vm: AcademyViewModel,
    private val track: Track,
    private val reduced: Boolean,
    private val onOpenLesson: (String, String, String) -> Unit,
    private val onStartQuiz: (String, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise the list lookup throws before any card
        // is drawn.
        CourseRoadCard(vm, track, items[index], reduced, onOpenLesson, onStartQuiz)
        Spacer(Modifier.height(12.dp))
    }
}
