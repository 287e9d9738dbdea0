/*
 * Draws one elective course through the same road card as core courses, followed by a 12 dp gap.
 * It works as a per-index lazy-list item over its own course list. Callbacks and the reduced flag
 * are passed to the card unchanged.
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

internal class ElectiveCourseItem(
    private val items: List<Course>,
    private val vm: AcademyViewModel,
    private val track: Track,
    private val reduced: Boolean,
    private val onOpenLesson: (String, String, String) -> Unit,
    private val onStartQuiz: (String, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index has to be a valid position in items; a lazy list built with items.size as its
        // count keeps it in range.
        CourseRoadCard(vm, track, items[index], reduced, onOpenLesson, onStartQuiz)
        Spacer(Modifier.height(12.dp))
    }
}
