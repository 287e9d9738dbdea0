/*
 * Renders the body of one course card: a title row with the course state chip, an optional
 * tagline, the lessons grouped by module, and a quiz row at the bottom. The caller builds an
 * instance from the course, its track and the progress flags, then calls it like a function inside
 * a Column. Lesson rows and the quiz button report clicks through the two callbacks, which receive
 * slugs rather than objects. Both kinds of click are turned off unless enterable is true. The
 * reduced flag is only passed through to the tick and button components.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import net.alvorix.academyapp.data.Course
import net.alvorix.academyapp.data.QuizBest
import net.alvorix.academyapp.data.Track
import net.alvorix.academyapp.ui.theme.SentinelContainer
import net.alvorix.academyapp.ui.theme.SentinelGreen
import net.alvorix.academyapp.ui.theme.SentinelMuted

/**
 * Every property is a read-only val, so showing new progress or a new quiz score requires building
 * a new instance.
 */
class CourseRoadCardContent(
    private val course: Course,
    private val enterable: Boolean,
    private val onOpenLesson: (String, String, String) -> Unit,
    private val track: Track,
    private val reduced: Boolean,
    private val allLessonsDone: Boolean,
    private val onStartQuiz: (String, String) -> Unit,
    private val quizBest: QuizBest?
) {
    /**
     * Declaring invoke as an operator lets an instance be called directly, such as content(this)
     * from inside a Column.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Giving the title a weight of 1 makes it fill the leftover width, which keeps the
            // state chip pinned to the right edge.
            Text(
                text = course.title,
                modifier = Modifier.weight(1.0f),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium
            )
            StateChip(course.state)
        }
        // A blank or whitespace-only tagline skips both the text and its 2 dp spacer, so the
        // modules then begin 10 dp below the title row.
        if (course.tagline.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = course.tagline,
                color = SentinelMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(10.dp))
        for (module in course.modules) {
            // Module headings only appear when the course has more than one module
            if (module.title.isNotBlank() && course.modules.size > 1) {
                Text(
                    text = module.title,
                    color = SentinelMuted,
                    style = MaterialTheme.typography.labelLarge
                )
                Spacer(Modifier.height(4.dp))
            }
            for (ref in module.lessons) {
                // Clip comes before clickable so the press ripple follows the rounded corners.
                // Padding comes after so the padded area also takes taps. When enterable is false,
                // the row ignores taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = enterable) {
                            // The arguments go in the order track slug, course slug, lesson slug.
                            onOpenLesson(track.slug, course.slug, ref.slug)
                        }
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only a done value of exactly true fills the box green and draws the tick. A
                    // false or null value leaves an empty container-coloured box.
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(if (ref.done == true) SentinelGreen else SentinelContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        if (ref.done == true) {
                            DrawnTick(modifier = Modifier.size(14.dp), playKey = 1, reduced = reduced)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    // The title turns grey when the course is not enterable, matching the disabled
                    // click.
                    Text(
                        text = ref.title,
                        modifier = Modifier.weight(1.0f),
                        color = if (enterable) MaterialTheme.colorScheme.onBackground else SentinelMuted,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = stringResource(7, ref.minutes),
                        color = SentinelMuted,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Quiz row: best score once passed, otherwise a hint until every lesson is done
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(SentinelContainer)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val best = quizBest
            Column(Modifier.weight(1.0f)) {
                Text(
                    text = stringResource(61),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
                // For example, a passed best shows its percentage whatever allLessonsDone is. With
                // no best and lessons left, the hint shows instead. A failed best with every
                // lesson done shows neither, leaving only the title and the button.
                if (best != null && best.passed) {
                    Text(
                        text = stringResource(62, best.pct),
                        color = SentinelGreen,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else if (!allLessonsDone) {
                    Text(
                        text = stringResource(64),
                        color = SentinelMuted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The button needs both flags, so a quiz that has already been passed can still be
            // started again while the course is enterable.
            if (enterable && allLessonsDone) {
                GhostButton(
                    text = stringResource(63),
                    onClick = { onStartQuiz(track.slug, course.slug) },
                    reduced = reduced
                )
            }
        }
    }
}
