package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.alvorix.academyapp.data.Course
import net.alvorix.academyapp.data.Track
import net.alvorix.academyapp.data.courseEnterable
import net.alvorix.academyapp.data.finalUnlocked
import net.alvorix.academyapp.ui.theme.sentinelAmber
import net.alvorix.academyapp.ui.theme.sentinelContainer
import net.alvorix.academyapp.ui.theme.sentinelContainerHigh
import net.alvorix.academyapp.ui.theme.sentinelGreen

@Composable
fun StreakCard(vm: AcademyViewModel) {
    // Draws nothing until streak data has loaded.
    val s = vm.streaks ?: return
    SentinelCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.streak_title), style = MaterialTheme.typography.labelMedium)
        Text(stringResource(R.string.streak_value, s.currentDays), style = MaterialTheme.typography.bodyMedium)
        Text(stringResource(R.string.streak_best, s.longestDays), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun TrackCard(
    track: Track,
    vm: AcademyViewModel,
    reduced: Boolean,
    entrance: ListEntrance,
    index: Int,
    onOpenRoad: (Track) -> Unit,
) {
    val total = track.courses.sumOf { it.lessonCount }
    // A lesson counts as done only when done is exactly true, so null counts as not done.
    val done = track.courses.sumOf { c -> c.modules.sumOf { m -> m.lessons.count { it.done == true } } }
    // A track counts as enrolled if either the catalog flag or the user's own enrolled list says
    // so. The same rule is used on the home filter and on the final card.
    val enrolled = track.enrolled == true || vm.me?.enrolled?.contains(track.slug) == true
    SentinelCard(
        Modifier.fillMaxWidth().listEntrance(entrance = entrance, index = index),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { onOpenRoad(track) },
        ) {
            Text(track.title, style = MaterialTheme.typography.titleLarge, color = sentinelAmber)
            Text(track.summary, style = MaterialTheme.typography.bodyMedium)
        }
        if (enrolled) {
            StatusLine(stringResource(R.string.progress_fmt, done, total), MaterialTheme.colorScheme.onSurface)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                PrimaryButton(
                    stringResource(R.string.study_now),
                    {
                        // Prefers the first course whose state allows entry, then falls back to
                        // the first course. With no courses at all the button does nothing. It
                        // always opens module 0, lesson 0.
                        val course = track.courses.firstOrNull { courseEnterable(it.state) }
                            ?: track.courses.firstOrNull()
                        if (course != null) vm.openLesson(track.slug, course.slug, 0, 0)
                    },
                    Modifier.weight(1f),
                    reduced = reduced,
                )
                SecondaryButton(
                    stringResource(R.string.tab_quizzes),
                    { onOpenRoad(track) },
                    Modifier.weight(1f),
                    stretch = true,
                    reduced = reduced,
                )
            }
        } else {
            PrimaryButton(
                stringResource(R.string.btn_enroll_email, track.title),
                { vm.enroll(track.slug) },
                Modifier.fillMaxWidth(),
                reduced = reduced,
            )
        }
    }
}

@Composable
fun HomeScreen(vm: AcademyViewModel, reduced: Boolean, onOpenRoad: (Track) -> Unit) {
    val entrance = rememberListEntrance(revealed = vm.catalog != null, reduced = reduced)
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        item { HomeHeader(vm) }
        // A null catalog gives an empty list. The loading item below covers that case, so the
        // empty message appears only once the catalog is present.
        val mine = vm.catalog?.tracks?.filter {
            it.enrolled == true || vm.me?.enrolled?.contains(it.slug) == true
        } ?: emptyList()
        // Loading and the empty message never show together. The error card is added after the
        // list in every case.
        if (vm.catalog == null) {
            item { HomeLoading(vm, reduced) }
        } else if (mine.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.empty_home),
                    color = sentinelAmber,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
        itemsIndexed(mine) { index, t -> TrackCard(t, vm, reduced, entrance, index, onOpenRoad) }
        // The error card is appended in addition to whatever is shown above, not instead of it.
        vm.homeError?.let { err ->
            item { HomeErrorCard(err, vm, reduced) }
        }
    }
}

@Composable
fun TracksScreen(vm: AcademyViewModel, reduced: Boolean, onOpenRoad: (Track) -> Unit) {
    val entrance = rememberListEntrance(revealed = vm.catalog != null, reduced = reduced)
    val tracks = vm.catalog?.tracks ?: emptyList()
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        itemsIndexed(tracks) { index, t -> TrackCard(t, vm, reduced, entrance, index, onOpenRoad) }
        // The empty state with retry shows both while the catalog is still loading and when it has
        // no tracks.
        if (tracks.isEmpty()) {
            item {
                Column(
                    Modifier.semantics(mergeDescendants = true) {
                        contentDescription = context.getString(R.string.cd_state_empty)
                    },
                ) {
                    ErrorTitle(stringResource(R.string.empty_home))
                    PrimaryButton(stringResource(R.string.btn_retry), { vm.refreshCore() }, reduced = reduced)
                }
            }
        }
    }
}

/**
 * Road view of one track: the core courses, then the final card,
 * then the electives.
 */
@Composable
fun TrackRoadScreen(
    vm: AcademyViewModel,
    trackSlug: String,
    reduced: Boolean,
    onOpenLesson: (String, String, String) -> Unit,
    onStartQuiz: (String, String) -> Unit,
    onStartFinal: (String, String) -> Unit,
) {
    val track = vm.catalog?.tracks?.find { it.slug == trackSlug }
    // Fetches the cooldown each time the viewed track changes. FinalRoadCard reacts to the result.
    LaunchedEffect(trackSlug) { vm.refreshCooldown(trackSlug) }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        // An unknown slug, or a catalog not yet loaded, shows the retry state and stops adding
        // items.
        if (track == null) {
            item {
                Column(
                    Modifier.semantics(mergeDescendants = true) {
                        contentDescription = context.getString(R.string.cd_state_empty)
                    },
                ) {
                    ErrorTitle(stringResource(R.string.empty_home))
                    PrimaryButton(stringResource(R.string.btn_retry), { vm.refreshCore() }, reduced = reduced)
                }
            }
            return@LazyColumn
        }
        item {
            Text(track.title, style = MaterialTheme.typography.titleLarge, color = sentinelAmber)
            Text(track.summary, style = MaterialTheme.typography.bodyMedium)
        }
        // Core courses are non-elective. Only their states decide whether the final unlocks.
        val mainCourses = track.courses.filter { !it.elective }
        val electiveCourses = track.courses.filter { it.elective }
        itemsIndexed(mainCourses) { _, c ->
            CourseRoadCard(vm = vm, track = track, course = c, reduced = reduced, onOpenLesson = onOpenLesson, onStartQuiz = onStartQuiz)
        }
        // The final card always sits between the core courses and the electives.
        item { FinalRoadCard(vm, track, reduced, onStartFinal) }
        // Electives are listed below the final.
        if (electiveCourses.isNotEmpty()) {
            item {
                Text(
                    stringResource(R.string.electives_title),
                    style = MaterialTheme.typography.titleLarge,
                    color = sentinelAmber,
                )
            }
            itemsIndexed(electiveCourses) { _, c ->
                CourseRoadCard(vm = vm, track = track, course = c, reduced = reduced, onOpenLesson = onOpenLesson, onStartQuiz = onStartQuiz)
            }
        }
    }
}

@Composable
private fun CourseRoadCard(
    vm: AcademyViewModel,
    track: Track,
    course: Course,
    reduced: Boolean,
    onOpenLesson: (String, String, String) -> Unit,
    onStartQuiz: (String, String) -> Unit,
) {
    val unlocked = courseEnterable(course.state)
    // Quiz results are keyed as "<track>--<course>", for example "basics--intro" for track
    // "basics" and course "intro".
    val quizBest = vm.me?.quizzes?.get("${track.slug}--${course.slug}")
    // The any() check stops a course with no lessons from counting as all done, since all() over
    // an empty list is true. A course whose modules are all empty is therefore never emphasized.
    val allLessonsDone = course.modules.all { m -> m.lessons.all { it.done == true } } &&
        course.modules.any { it.lessons.isNotEmpty() }
    SentinelCard(Modifier.fillMaxWidth()) {
        val passed = quizBest?.passed == true
        Text(course.title, style = MaterialTheme.typography.titleLarge, color = sentinelGreen)
        StateChip(course.state)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton(
                stringResource(R.string.btn_study),
                {
                    // A course with no modules, or an empty first module, makes the study button
                    // do nothing rather than open an empty lesson.
                    val first = course.modules.firstOrNull()?.lessons?.firstOrNull() ?: return@PrimaryButton
                    onOpenLesson(track.slug, course.slug, first.slug)
                },
                Modifier.weight(1f),
                enabled = unlocked,
                reduced = reduced,
            )
            SecondaryButton(
                stringResource(if (passed) R.string.btn_review else R.string.btn_start),
                { onStartQuiz(track.slug, course.slug) },
                Modifier.weight(1f),
                stretch = true,
                emphasized = passed && allLessonsDone,
                reduced = reduced,
            )
        }
    }
}

@Composable
private fun StateChip(state: String) {
    // Only "complete" and "locked" get a chip. Any other state returns early and draws nothing.
    val (label, color) = when (state) {
        "complete" -> stringResource(R.string.course_state_complete) to sentinelGreen
        "locked" -> stringResource(R.string.course_state_locked) to sentinelAmber
        else -> return
    }
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(sentinelContainerHigh)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/* Practice run of the final, offered only on the expert tracks. */
@Composable
private fun PracticeFinalButton(track: Track, reduced: Boolean, onStartFinal: (String, String) -> Unit) {
    // The practice button appears only for these two exact slugs and passes "practice" as the
    // final's kind.
    if (track.slug == "expert" || track.slug == "expert-es") {
        Spacer(Modifier.height(10.dp))
        GhostButton(
            stringResource(R.string.btn_practice_quiz),
            { onStartFinal(track.slug, "practice") },
            Modifier.fillMaxWidth(),
            reduced = reduced,
        )
    }
}

@Composable
private fun FinalRoadCard(
    vm: AcademyViewModel,
    track: Track,
    reduced: Boolean,
    onStartFinal: (String, String) -> Unit,
) {
    val progress = vm.me?.tracks?.get(track.slug)
    val passed = progress?.finalPassed == true
    val enrolled = track.enrolled == true || vm.me?.enrolled?.contains(track.slug) == true
    val unlocked = finalUnlocked(track.courses.filter { !it.elective }.map { it.state })
    // Keyed on the slug so another track's cooldown and start time are never carried over when the
    // same card shows a different track.
    var cooldown by remember(track.slug) { mutableStateOf(0) }
    var cooldownAt by remember(track.slug) { mutableStateOf(0L) }
    // Restamps the start time whenever the view model reports a new cooldown, so elapsed time is
    // measured from when this card saw the value.
    LaunchedEffect(vm.cooldownSeconds) {
        cooldown = vm.cooldownSeconds
        cooldownAt = System.currentTimeMillis()
    }
    var tick by remember(track.slug) { mutableStateOf(0) }
    // Ticks once a second until the cooldown has elapsed, then asks for it again.
    LaunchedEffect(cooldown, cooldownAt) {
        if (cooldown > 0) {
            // Loops on wall-clock time, not a count of ticks, so a slow or late delay never
            // stretches the countdown. With cooldown 90 and the value received at time T, it stops
            // once 90000 ms have passed since T. The loop ends on its own and the effect is also
            // cancelled when cooldown or cooldownAt changes.
            while (System.currentTimeMillis() - cooldownAt < cooldown * 1000L) {
                delay(1000); tick++
            }
            // Asks again once the wait is over, so the final button's state comes from the view
            // model, not from the local estimate. A nonzero answer restarts this effect through
            // the block above.
            vm.refreshCooldown(track.slug)
        }
    }
    // Reading tick makes the countdown recompose every second.
    val remaining = if (cooldown > 0) {
        val elapsedSec = ((System.currentTimeMillis() - cooldownAt) / 1000L).toInt()
        // The tick check is always true because tick only grows. It exists so this value reads
        // tick and is recomputed each second. Clamped at 0 so a late tick never shows a negative
        // wait: 90 s cooldown with 95 s elapsed gives 0.
        if (tick >= 0) (cooldown - elapsedSec).coerceAtLeast(0) else 0
    } else 0
    SentinelCard(Modifier.fillMaxWidth(), container = sentinelContainer) {
        Text(stringResource(R.string.final_title), style = MaterialTheme.typography.titleLarge, color = sentinelAmber)
        // Without enrollment the card shows only the summary and the enroll hint, with no final or
        // practice button.
        if (!enrolled) {
            Text(track.summary, style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.final_needs_enroll), style = MaterialTheme.typography.bodyMedium)
            return@SentinelCard
        }
        if (unlocked) {
            // A final that has already been passed shows a message instead of a button, so it
            // cannot be started again.
            if (passed) {
                Text(stringResource(R.string.final_locked), style = MaterialTheme.typography.bodyMedium)
            } else {
                // The label changes to a retry wording when the last final attempt recorded an
                // error. The button stays disabled while any cooldown remains.
                PrimaryButton(
                    if (progress?.finalError != null) stringResource(R.string.btn_finish_retry)
                    else stringResource(R.string.btn_final),
                    { onStartFinal(track.slug, "certificado") },
                    Modifier.fillMaxWidth(),
                    enabled = remaining <= 0,
                    reduced = reduced,
                )
                progress?.finalError?.let { code ->
                    AssistiveText(errorMessageFor(code, context))
                }
                if (remaining > 0) {
                    StatusLine(
                        stringResource(R.string.quiz_need_db, stringResource(R.string.cooldown_detail_fmt, context.formatDuration(remaining))),
                        sentinelAmber,
                    )
                }
                PracticeFinalButton(track, reduced, onStartFinal)
            }
        } else {
            Text(stringResource(R.string.final_path_locked), style = MaterialTheme.typography.bodyMedium)
            PracticeFinalButton(track, reduced, onStartFinal)
        }
    }
}
