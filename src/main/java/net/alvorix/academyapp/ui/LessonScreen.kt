/*
 * Renders one lesson as a scrolling list: a back item always comes first, then exactly one of a
 * loading item, an error item, a missing-lesson item or the full lesson body, chosen from the
 * state held by AcademyViewModel. The body lays out the header, the content blocks, optional
 * practice questions, the graded check question and links to the previous and next lessons. Both
 * kinds of question send answers through vm.submitCheck and keep their own selection, result and
 * failure flags in remembered state. That state is keyed so it starts over when a different lesson
 * or question is shown.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.Block
import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.data.LessonPayload
import net.alvorix.academyapp.ui.theme.sentinelAmber
import net.alvorix.academyapp.ui.theme.sentinelContainer
import net.alvorix.academyapp.ui.theme.sentinelDanger
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelGreenSoft
import net.alvorix.academyapp.ui.theme.sentinelMuted

/** Shows the lesson currently held by [vm], with its loading and error states and links to the neighbouring lessons. */
@Composable
fun LessonScreen(
    vm: AcademyViewModel,
    reduced: Boolean,
    onNavigateLesson: (track: String, course: String, lesson: String) -> Unit,
    onBack: () -> Unit,
) {
    // Reading the lesson into a local val lets the else branch pass it as a non-null
    // LessonPayload, since a local can be smart-cast after the null check and a view-model
    // property read twice could not.
    val lesson = vm.lesson
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(20.dp),
    ) {
        // The back item sits outside the when, so it appears in every state, including loading and
        // error.
        item { LessonBackItem(onBack, reduced).invoke(this) }
        when {
            // Branch order matters: loading is tested first, so a pending load hides any leftover
            // error or older lesson, and the error item hides the missing-lesson text.
            vm.lessonLoading -> item(content = LessonListItems.loading)
            vm.lessonError != null -> item { LessonErrorItem(vm).invoke(this) }
            lesson == null -> item(content = LessonListItems.missing)
            else -> item { LessonBodyItem(vm, lesson, reduced, onNavigateLesson).invoke(this) }
        }
    }
}

/**
 * Builds the lesson content top to bottom in a single Column: course label, title, a line built
 * from the lesson minutes, a finished marker when the lesson is already done, the intro, the
 * blocks, practice, the check and navigation. The check section is always shown, while intro and
 * practice are skipped when blank or empty.
 */
@Composable
internal fun LessonBody(
    vm: AcademyViewModel,
    lesson: LessonPayload,
    reduced: Boolean,
    onNavigateLesson: (track: String, course: String, lesson: String) -> Unit,
) {
    Column {
        Text(lesson.courseTitle.uppercase(), style = MaterialTheme.typography.labelLarge, color = sentinelGreen)
        Spacer(Modifier.height(6.dp))
        Text(lesson.title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(7, lesson.minutes), style = MaterialTheme.typography.labelMedium, color = sentinelMuted)
        if (lesson.done) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // playKey is fixed at 1 here, so the tick's key never changes while this header
                // stays shown.
                DrawnTick(Modifier.size(18.dp), playKey = 1, reduced = reduced)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(81), style = MaterialTheme.typography.bodyMedium, color = sentinelGreen)
            }
        }

        if (lesson.intro.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Text(lesson.intro, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
        }

        Spacer(Modifier.height(10.dp))
        // Blocks render in list order, and each block supplies its own vertical padding.
        lesson.blocks.forEach { BlockView(it) }

        if (lesson.practice.isNotEmpty()) {
            Spacer(Modifier.height(22.dp))
            SectionLabel(stringResource(77))
            Spacer(Modifier.height(10.dp))
            // The list position i goes to PracticeQuestion as its index, and vm.submitCheck
            // receives it to identify which practice question is being answered.
            lesson.practice.forEachIndexed { i, question ->
                PracticeQuestion(vm = vm, index = i, q = question.q, choices = question.choices, reduced = reduced)
                Spacer(Modifier.height(14.dp))
            }
        }

        Spacer(Modifier.height(10.dp))
        SectionLabel(stringResource(76))
        Spacer(Modifier.height(10.dp))
        CheckQuestion(vm = vm, lesson = lesson, reduced = reduced)

        Spacer(Modifier.height(24.dp))
        // Each navigation button takes an equal share of the row.
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both links reuse lesson.track and only take course and lesson from the neighbour, so
            // navigation always stays inside the current track; with only one neighbour present,
            // that button's weight of 1 fills the whole row.
            lesson.prev?.let {
                GhostButton(
                    text = stringResource(83),
                    onClick = { onNavigateLesson(lesson.track, it.course, it.lesson) },
                    modifier = Modifier.weight(1f),
                    reduced = reduced,
                )
                // The gap lives inside the previous-lesson branch, so it exists only when a
                // previous button does.
                Spacer(Modifier.width(10.dp))
            }
            lesson.next?.let {
                PrimaryButton(
                    text = stringResource(82),
                    onClick = { onNavigateLesson(lesson.track, it.course, it.lesson) },
                    modifier = Modifier.weight(1f),
                    reduced = reduced,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Draws one content block by matching its subtype; every subtype is listed, and Unknown draws
 * nothing, so unrecognised blocks leave no gap.
 */
@Composable
private fun BlockView(block: Block) {
    when (block) {
        is Block.Paragraph -> Text(
            block.text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.padding(vertical = 5.dp),
        )

        is Block.Heading -> {
            // Headings get extra space above them to separate them from the preceding block.
            Spacer(Modifier.height(10.dp))
            Text(
                block.text,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(vertical = 3.dp),
            )
        }

        is Block.BulletList -> {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                block.items.forEach { item ->
                    Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        Text("•", style = MaterialTheme.typography.bodyLarge, color = sentinelGreen)
                        Spacer(Modifier.width(8.dp))
                        Text(item, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
                    }
                }
            }
        }

        is Block.Steps -> {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                block.items.forEachIndexed { i, item ->
                    Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                        // Numbering is one-based: the first item (i = 0) is shown as "1.", the
                        // third as "3.".
                        Text("${i + 1}.", style = MaterialTheme.typography.bodyLarge, color = sentinelGreen)
                        Spacer(Modifier.width(8.dp))
                        Text(item, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
                    }
                }
            }
        }

        is Block.Callout -> {
            // The kind string picks the label and accent together: "key" and the default both use
            // green, and only "warn" switches to amber. Any other value, including an empty one,
            // falls to the default label.
            val (label, accent) = when (block.kind) {
                "key" -> stringResource(86) to sentinelGreen
                "warn" -> stringResource(87) to sentinelAmber
                else -> stringResource(85) to sentinelGreen
            }
            // The padding before clip is outer spacing and the padding after background is inner
            // spacing, so the rounded fill sits inside the vertical margin; "warn" callouts use
            // the container colour, all others the soft green.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (block.kind == "warn") sentinelContainer else sentinelGreenSoft)
                    .padding(14.dp),
            ) {
                Column {
                    Text(label.uppercase(), style = MaterialTheme.typography.labelLarge, color = accent)
                    Spacer(Modifier.height(4.dp))
                    Text(block.text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }

        is Block.Exercise -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(sentinelContainer)
                    .padding(14.dp),
            ) {
                Column {
                    SectionLabel(stringResource(84))
                    // The exercise label is always shown, while the description line is added only
                    // when the text is not blank.
                    if (block.text.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(block.text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
                    }
                    block.items.forEachIndexed { i, item ->
                        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top) {
                            Text("${i + 1}.", style = MaterialTheme.typography.bodyMedium, color = sentinelGreen)
                            Spacer(Modifier.width(8.dp))
                            Text(item, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground)
                        }
                    }
                }
            }
        }

        is Block.Unknown -> Unit // nothing to show for unknown blocks
    }
}

/**
 * Runs the graded check question through a select-then-submit flow. Every remembered value is
 * keyed by lesson.id, so moving to another lesson clears the selection, result, nudge and failure
 * flags. shakeTrigger counts failed attempts (blank submit, network failure, wrong answer); each
 * increment changes the key passed to rememberShakeOffset.
 */
@Composable
private fun CheckQuestion(vm: AcademyViewModel, lesson: LessonPayload, reduced: Boolean) {
    var selected by remember(lesson.id) { mutableStateOf<Int?>(null) }
    var result by remember(lesson.id) { mutableStateOf<CheckResult?>(null) }
    var shakeTrigger by remember(lesson.id) { mutableStateOf(0) }
    var blankNudge by remember(lesson.id) { mutableStateOf(false) }
    var submitFailed by remember(lesson.id) { mutableStateOf(false) }
    val shake = rememberShakeOffset(shakeTrigger, reduced)
    // The question counts as completed when the lesson was already done or this session received a
    // correct result; completion disables every choice and swaps the submit button for the tick.
    val completed = lesson.done || result?.correct == true

    Column {
        Text(lesson.check.q, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(10.dp))
        lesson.check.choices.forEachIndexed { i, choice ->
            val accent = when {
                // Only the selected row is coloured, and only once a result exists: green for a
                // correct answer, red for a wrong one.
                result?.correct == true && selected == i -> sentinelGreen
                result?.correct == false && selected == i -> sentinelDanger
                else -> null
            }
            ChoiceRow(
                index = i, text = choice,
                selected = selected == i, accent = accent,
                enabled = !completed, reduced = reduced,
                onClick = { selected = i; result = null; blankNudge = false },
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        if (result?.correct == false) {
            ErrorLine(stringResource(80))
            Spacer(Modifier.height(8.dp))
        }
        // The nudge also requires no selection, so it hides as soon as any choice is picked.
        if (blankNudge && selected == null) {
            ErrorLine(stringResource(88))
            Spacer(Modifier.height(8.dp))
        }
        if (submitFailed) {
            ErrorLine(stringResource(R.string.error_network))
            Spacer(Modifier.height(8.dp))
        }

        if (completed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // playKey follows shakeTrigger; for example, after one wrong answer (trigger 1)
                // and then a correct one, the tick is keyed 2.
                DrawnTick(Modifier.size(22.dp), playKey = shakeTrigger + 1, reduced = reduced)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(79), style = MaterialTheme.typography.titleMedium, color = sentinelGreen)
            }
        } else {
            PrimaryButton(
                text = stringResource(78),
                onClick = {
                    val choice = selected
                    if (choice == null) {
                        // Submitting with nothing selected sends no request; it only shows the
                        // nudge and shakes the button.
                        blankNudge = true; shakeTrigger++
                    } else {
                        // A null first argument marks this as the lesson's check question rather
                        // than a practice question; a null result in the callback is treated as a
                        // failed request.
                        vm.submitCheck(null, choice) { r ->
                            if (r == null) {
                                submitFailed = true; shakeTrigger++
                            } else {
                                submitFailed = false
                                result = r
                                if (!r.correct) shakeTrigger++
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().graphicsLayer {
                    // With reduced motion the shake value drives the button's alpha instead of
                    // sliding it sideways.
                    if (reduced) alpha = shake.x else translationX = shake.x
                },
                reduced = reduced,
            )
        }
        // The explanation is shown for correct and wrong results alike, whenever the server result
        // carries one.
        result?.explain?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, style = MaterialTheme.typography.bodyMedium, color = sentinelMuted)
        }
    }
}

/**
 * Runs one practice question with no submit button: every tap sends the answer at once. State is
 * keyed by both index and question text, so it resets if either changes.
 */
@Composable
private fun PracticeQuestion(vm: AcademyViewModel, index: Int, q: String, choices: List<String>, reduced: Boolean) {
    var selected by remember(index, q) { mutableStateOf<Int?>(null) }
    var result by remember(index, q) { mutableStateOf<CheckResult?>(null) }
    var submitFailed by remember(index, q) { mutableStateOf(false) }

    Column {
        Text(q, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(8.dp))
        choices.forEachIndexed { i, choice ->
            val accent = when {
                result?.correct == true && selected == i -> sentinelGreen
                result?.correct == false && selected == i -> sentinelDanger
                else -> null
            }
            ChoiceRow(
                index = i, text = choice,
                selected = selected == i, accent = accent,
                enabled = result?.correct != true, reduced = reduced,
                onClick = {
                    selected = i; submitFailed = false
                    vm.submitCheck(index, i) { r ->
                        if (r == null) {
                            submitFailed = true
                        } else {
                            result = r
                        }
                    }
                },
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }
        // The network error shows only while no result exists, so once an answer has been graded,
        // a later failed tap leaves the earlier result on screen.
        if (submitFailed && result == null) {
            ErrorLine(stringResource(R.string.error_network))
            Spacer(Modifier.height(8.dp))
        }
        result?.explain?.let {
            // The !! is needed because result is a delegated property, which Kotlin cannot
            // smart-cast. A correct answer prefixes the explanation with the completion text and a
            // space.
            Text("${if (result!!.correct) "${stringResource(79)} " else ""}$it", style = MaterialTheme.typography.bodyMedium, color = sentinelMuted)
        }
    }
}
