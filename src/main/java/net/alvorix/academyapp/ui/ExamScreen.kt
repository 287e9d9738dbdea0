package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.data.examRemainingSeconds
import net.alvorix.academyapp.ui.theme.sentinelAmber

@Composable
fun ExamScreen(vm: AcademyViewModel, track: String, kind: String, course: String?, mode: String?, reduced: Boolean, onDone: () -> Unit, onGoCerts: () -> Unit) {
    // Starts a paper only when nothing is loaded, showing or failed, so returning to this screen
    // keeps the current paper or result and never restarts the exam.
    LaunchedEffect(track, kind, course, mode) { if (vm.paper == null && vm.scoreResult == null && vm.examError == null) vm.startExam(track, kind, course, mode) }
    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when {
            // The error view only wins when there is neither a paper nor a result; a late error
            // while a paper or result exists is not shown here.
            vm.examError != null && vm.paper == null && vm.scoreResult == null ->
                Column(modifier = Modifier.padding(20.dp)) {
                    // Clears the exam state before leaving, so the next visit passes the guard and
                    // starts a new paper.
                    GhostButton(stringResource(R.string.back), { vm.clearExam(); onDone() }, reduced = reduced)
                    Spacer(Modifier.height(16.dp))
                    // NETWORK_ERROR is the one code turned into a localized message; any other
                    // error text is shown as it arrives.
                    ErrorLine(if (vm.examError == "NETWORK_ERROR") stringResource(R.string.error_network) else vm.examError!!)
                    if (vm.cooldownSeconds > 0) {
                        Spacer(Modifier.height(10.dp))
                        Text(stringResource(R.string.cooldown_retry, durationText(vm.cooldownSeconds)), color = sentinelAmber,
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            vm.scoreResult != null -> ScoreResultView(vm, vm.scoreResult!!, track, reduced, onDone, onGoCerts)
            vm.paper != null -> PaperView(vm, vm.paper!!, reduced)
            else -> LoadingBlock()
        }
    }
}

/* ---------- the paper itself ---------- */

@Composable
private fun PaperView(vm: AcademyViewModel, paper: Paper, reduced: Boolean) {
    // One state slot per question; null means the question is still unanswered.
    val answers = remember(paper.paper) { mutableStateOf(List<Int?>(paper.total) { null }) }
    // Each state slot is keyed on the paper id, so a new paper resets answers, timer and
    // submission state together.
    val remaining = remember(paper.paper) { mutableStateOf(paper.limitSeconds) }
    val submitted = remember(paper.paper) { mutableStateOf(false) }
    LaunchedEffect(paper.paper) {
        // A limit of zero or less means an untimed paper: no countdown and no automatic submit.
        if (paper.limitSeconds > 0) {
            // Count down from the moment the paper was started, then submit automatically.
            while (remaining.value > 0) {
                delay(1000)
                // Elapsed time comes from the view model's start timestamp rather than from
                // counting ticks, so a delayed tick or a recomposition cannot stretch the limit,
                // and the countdown resumes correctly if this composable restarts.
                val elapsed = (System.currentTimeMillis() - vm.paperStartedAtMs) / 1000L
                remaining.value = examRemainingSeconds(paper.limitSeconds, elapsed)
            }
            // The submitted flag is shared with the footer button, so a manual submit and the
            // timer expiring can each call submitExam at most once per paper.
            if (!submitted.value) { submitted.value = true; vm.submitExam(answers.value.map { it ?: 0 }) }
        }
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
        item { PaperHeader(paper, remaining) }
        items(paper.questions.size) { i -> PaperQuestion(paper, answers, reduced, i) }
        item { PaperFooter(answers, vm, submitted, reduced) }
    }
}

@Composable
private fun PaperHeader(paper: Paper, remaining: MutableState<Int>) {
    SentinelCard {
        val isFinal = paper.kind == "final"
        val title = if (isFinal) stringResource(R.string.final_paper_title) else stringResource(R.string.mock_paper_title)
        Text(
            "${title} — ${paper.paper}",
            style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(4.dp))
        val passLine = if (isFinal) stringResource(R.string.mastery_badge) else stringResource(R.string.pass_percent, paper.passMark)
        Text(
            stringResource(R.string.paper_of_pass, paper.total, passLine),
            style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary,
        )
        if (paper.limitSeconds > 0) {
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(R.string.time_remaining, formatTimer(remaining.value)),
                style = MaterialTheme.typography.titleMedium,
                color = if (remaining.value > paper.limitSeconds * 25 / 100) MaterialTheme.colorScheme.primary else sentinelAmber,
            )
        }
    }
}

@Composable
private fun PaperQuestion(paper: Paper, answers: MutableState<List<Int?>>, reduced: Boolean, index: Int) {
    val q = paper.questions[index]
    SentinelCard {
        MetaLabel(stringResource(R.string.question_of, index + 1, paper.total))
        Spacer(Modifier.height(4.dp))
        if (q.qid.isNotEmpty()) Text(q.qid, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(6.dp))
        Text(q.prompt, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(10.dp))
        q.choices.forEachIndexed { c, label ->
            ChoiceItem(answers.value[index] == c, label, reduced) {
                // A fresh list is assigned instead of changing the old one in place, so the state
                // holder sees a new value and the screen recomposes.
                val next = answers.value.toMutableList(); next[index] = c; answers.value = next
            }
        }
    }
    Spacer(Modifier.height(14.dp))
}

@Composable
private fun PaperFooter(answers: MutableState<List<Int?>>, vm: AcademyViewModel, submitted: MutableState<Boolean>, reduced: Boolean) {
    val unanswered = answers.value.count { it == null }
    SentinelCard {
        if (unanswered > 0) Text(stringResource(R.string.not_yet_answered, unanswered),
            style = MaterialTheme.typography.bodyMedium, color = sentinelAmber)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.once_submitted), style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(12.dp))
        ActionButton(stringResource(R.string.submit_answers), {
            // Unanswered questions are sent as choice 0 because the submitted list must hold one
            // Int per question, so it stays as long as the paper's total.
            if (!submitted.value) { submitted.value = true; vm.submitExam(answers.value.map { it ?: 0 }) }
        }, null, knowledgeVaultBg, submitted.value, reduced)
    }
    Spacer(Modifier.height(20.dp))
}

/* ---------- the result ---------- */

@Composable
private fun ScoreResultView(vm: AcademyViewModel, result: ScoreResult, track: String, reduced: Boolean, onDone: () -> Unit, onGoCerts: () -> Unit) {
    val openUrl = rememberUrlOpener()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
        item { ScoreSummary(result, reduced) }
        if (result.breakdown.isNotEmpty()) {
            item { ScoreBreakdownTitle() }
            items(result.breakdown.size) { i -> BreakdownRow(result, i) }
        }
        if (result.missed.isNotEmpty()) {
            item { ScoreMissedTitle() }
            items(result.missed.size) { i -> MissedRow(result, i) }
        }
        if (result.review.isNotEmpty()) {
            item { ScoreReviewTitle() }
            items(result.review.size) { i -> ReviewRow(result, vm, i) }
        }
        val passToken = result.token
        // A certificate is offered only for a passed final that has a token and was not
        // invalidated.
        if (result.passed && result.kind == "final" && passToken != null && !result.invalidated) {
            item { CertificateCard(vm, openUrl, reduced, onGoCerts, track, passToken) }
        }
        item { ScoreFooter(vm, onDone, reduced) }
    }
}
