/*
 * Compose screens for the home list, the full track list and one track's road, plus the cards they
 * share. Each screen reads catalog and user state from AcademyViewModel and adds LazyColumn items
 * whose content comes from helper lambdas. While the catalog is null, the screens show loading or
 * retry items instead. A track counts as enrolled if its own flag is true or the user's enrolled
 * list holds its slug. The road screen and final card call refreshCooldown, and the final card
 * counts the returned cooldown down locally, asking again once it has elapsed.
 */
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
import androidx.compose.foundation.lazy.items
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
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.finalUnlocked
import net.alvorix.academyapp.ui.theme.sentinelAmber
import net.alvorix.academyapp.ui.theme.sentinelContainer
import net.alvorix.academyapp.ui.theme.sentinelContainerHigh
import net.alvorix.academyapp.ui.theme.sentinelGreen

@Composable
fun StreakCard(vm: AcademyViewModel) {
    // While streaks are null the function returns before drawing anything, so no card appears at
    // all rather than an empty one.
    val streaks = vm.streaks ?: return
    SentinelCard(Modifier.fillMaxWidth()) {
        // StreakCardContent yields a lambda with the card scope as receiver, and invoke(this) runs
        // it inside SentinelCard's content.
        StreakCardContent(streaks).invoke(this)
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
    // total sums each course's declared lessonCount, while done counts listed lessons whose done
    // is exactly true, so null counts as not done; e.g. courses of 5 and 3 lessons with 4 done
    // give total 8 and done 4.
    val total = track.courses.sumOf { it.lessonCount }
    val done = track.courses.sumOf { c -> c.modules.sumOf { m -> m.lessons.count { it.done == true } } }
    // Uses the same two-source enrollment test as the filter in HomeScreen, so a listed track and
    // its card agree.
    val enrolled = track.enrolled == true || vm.me?.enrolled?.contains(track.slug) == true
    SentinelCard(
        Modifier.fillMaxWidth().listEntrance(entrance = entrance, index = index),
    ) {
        TrackCardContent(track, total, enrolled, done, onOpenRoad, reduced, vm)
    }
}

@Composable
fun HomeScreen(vm: AcademyViewModel, reduced: Boolean, onOpenRoad: (Track) -> Unit) {
    // The entrance animation is only active once the catalog has loaded.
    val entrance = rememberListEntrance(active = vm.catalog != null, reduced = reduced)
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        item { HomeScreenHeaderItem(vm) }
        // With no catalog, mine falls back to an empty list, so the items call below adds nothing.
        val mine = vm.catalog?.tracks?.filter {
            it.enrolled == true || vm.me?.enrolled?.contains(it.slug) == true
        } ?: emptyList()
        // Exactly one status item follows the header: loading while the catalog is null, or the
        // not-enrolled note when it loaded but no track matched.
        if (vm.catalog == null) {
            item { HomeLoadingItem(vm, reduced) }
        } else if (mine.isEmpty()) {
            item(content = HomeListItems.notEnrolledNote)
        }
        items(mine.size, contentType = HomeTrackContentType(mine)) { index ->
            HomeScreenItemContent(mine, vm, reduced, entrance, onOpenRoad).invoke(this, index)
        }
        // The error item is appended after any track cards whenever homeError is set, so it can
        // appear alongside a loaded list.
        vm.homeError?.let { err ->
            item { HomeScreenErrorItem(err, vm, reduced).invoke(this) }
        }
    }
}

@Composable
fun TracksScreen(vm: AcademyViewModel, reduced: Boolean, onOpenRoad: (Track) -> Unit) {
    val entrance = rememberListEntrance(active = vm.catalog != null, reduced = reduced)
    // A missing catalog and an empty track list both give an empty list here, and both reach the
    // placeholder below.
    val tracks = vm.catalog?.tracks ?: emptyList()
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        items(tracks.size, contentType = TracksContentType(tracks)) { index ->
            TracksItemContent(tracks, vm, reduced, entrance, onOpenRoad).invoke(this, index)
        }
        // With no tracks the list shows the loading block, or the error with retry once the catalog
        // failed.
        if (tracks.isEmpty()) {
            item { TracksPlaceholderItem(vm, reduced).invoke(this) }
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
    // find yields null both for an unknown slug and while the catalog is null.
    val track = vm.catalog?.tracks?.find { it.slug == trackSlug }
    // Keyed on trackSlug, so the cooldown is fetched once when the screen enters composition and
    // again whenever the slug changes.
    LaunchedEffect(trackSlug) { vm.refreshCooldown(trackSlug) }
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        // An unknown slug, or a catalog not yet loaded, shows the loading or retry state and stops
        // adding items.
        if (track == null) {
            item { TrackRoadPlaceholderItem(vm, reduced) }
            // return@LazyColumn leaves only the builder lambda, so the placeholder stays the sole
            // item.
            return@LazyColumn
        }
        item { TrackRoadHeaderItem(track).invoke(this) }
        // Filtering keeps catalog order within the core and elective groups.
        val mainCourses = track.courses.filter { !it.elective }
        val electiveCourses = track.courses.filter { it.elective }
        items(mainCourses.size, contentType = CoreCourseContentType(mainCourses)) { index ->
            CoreCourseItem(mainCourses, vm, track, reduced, onOpenLesson, onStartQuiz).invoke(this, index)
        }
        // The final card always sits between the core courses and the electives, even when there
        // are no core courses.
        item { FinalRoadItem(vm, track, reduced, onStartFinal).invoke(this) }
        // Electives are listed below the final.
        if (electiveCourses.isNotEmpty()) {
            item(content = HomeListItems.electivesLabel)
            items(electiveCourses.size, contentType = ElectiveCourseContentType(electiveCourses)) { index ->
                ElectiveCourseItem(electiveCourses, vm, track, reduced, onOpenLesson, onStartQuiz).invoke(this, index)
            }
        }
    }
}

@Composable
internal fun CourseRoadCard(
    vm: AcademyViewModel,
    track: Track,
    course: Course,
    reduced: Boolean,
    onOpenLesson: (String, String, String) -> Unit,
    onStartQuiz: (String, String) -> Unit,
) {
    val unlocked = courseEnterable(course.state)
    // Quiz results are keyed by track slug and course slug joined with two hyphens, e.g. track "a"
    // and course "b" give "a--b".
    val quizBest = vm.me?.quizzes?.get("${track.slug}--${course.slug}")
    // all() is true for a course with no modules or only empty ones, so the any() check stops a
    // course with no lessons from counting as finished.
    val allLessonsDone = course.modules.all { m -> m.lessons.all { it.done == true } } &&
        course.modules.any { it.lessons.isNotEmpty() }
    SentinelCard(Modifier.fillMaxWidth()) {
        CourseRoadCardContent(course, unlocked, onOpenLesson, track, reduced, allLessonsDone, onStartQuiz, quizBest)(this)
    }
}

@Composable
internal fun StateChip(state: String?) {
    // Only "complete" and "locked" produce a chip; any other state, null included, returns early
    // and draws nothing.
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
internal fun PracticeFinalButton(track: Track, reduced: Boolean, onStartFinal: (String, String) -> Unit) {
    // The button only passes "practice" as the second argument to onStartFinal; the caller decides
    // what that mode runs.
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
internal fun FinalRoadCard(
    vm: AcademyViewModel,
    track: Track,
    reduced: Boolean,
    onStartFinal: (String, String) -> Unit,
) {
    // progress is null when there is no user or no entry for this slug, and passed is then false.
    val progress = vm.me?.tracks?.get(track.slug)
    val passed = progress?.finalPassed == true
    val enrolled = track.enrolled == true || vm.me?.enrolled?.contains(track.slug) == true
    // Only core course states are passed to finalUnlocked, with a null state mapped to an empty
    // string.
    val unlocked = finalUnlocked(track.courses.filter { !it.elective }.map { it.state.orEmpty() })
    // Keying the remembered state on track.slug resets the countdown when the card is reused for
    // another track.
    var cooldown by remember(track.slug) { mutableStateOf(0) }
    var cooldownAt by remember(track.slug) { mutableStateOf(0L) }
    // Each new cooldownSeconds value restarts the local countdown, with cooldownAt marking when
    // that value arrived.
    LaunchedEffect(vm.cooldownSeconds) {
        cooldown = vm.cooldownSeconds
        cooldownAt = System.currentTimeMillis()
    }
    var tick by remember(track.slug) { mutableStateOf(0) }
    // Ticks once a second until the cooldown has elapsed, then asks for it again.
    LaunchedEffect(cooldown, cooldownAt) {
        if (cooldown > 0) {
            // The loop compares wall-clock time instead of counting ticks, so slow delays do not
            // stretch it; a 30-second cooldown runs about 30 passes before refreshCooldown is
            // called.
            while (System.currentTimeMillis() - cooldownAt < cooldown * 1000L) {
                delay(1000); tick++
            }
            vm.refreshCooldown(track.slug)
        }
    }
    // Reading tick makes the countdown recompose every second.
    val remaining = if (cooldown > 0) {
        // remaining subtracts whole elapsed seconds and clamps at zero; e.g. a cooldown of 90 with
        // 35.6 seconds elapsed gives elapsedSec 35 and remaining 55.
        val elapsedSec = ((System.currentTimeMillis() - cooldownAt) / 1000L).toInt()
        if (tick >= 0) (cooldown - elapsedSec).coerceAtLeast(0) else 0
    } else 0
    SentinelCard(Modifier.fillMaxWidth(), container = sentinelContainer) {
        // The content receives the remaining seconds, not the raw cooldown, so it shows the live
        // countdown.
        FinalRoadCardContent(track, progress, passed, remaining, enrolled, reduced, onStartFinal, unlocked)
    }
}
