/*
 * Runs one exam for a track. It starts the exam through the view model when nothing is loaded yet,
 * then shows an error, a score result, the paper or a loading block, chosen from the view model's
 * fields. The paper view keeps local answers and a countdown keyed to paper.paper, then hands the
 * answers to the view model. The result view lists breakdown, missed and review rows and can offer
 * certificate issue. The confetti overlay follows the view model's issue result code.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.data.examRemainingSeconds
import net.alvorix.academyapp.ui.theme.sentinelAmber

@Composable
fun ExamScreen(vm: AcademyViewModel, track: String, kind: String, course: String?, mode: String?, reduced: Boolean, onDone: () -> Unit, onGoCerts: () -> Unit) {
    // Starts only when no paper, result or error is held, so coming back with existing state does
    // not restart the exam; a change in any key runs the check again.
    LaunchedEffect(track, kind, course, mode) { if (vm.paper == null && vm.scoreResult == null && vm.examError == null) vm.startExam(track, kind, course, mode) }
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when {
            // The error wins only while there is neither paper nor result, so an error raised
            // after the paper loaded leaves the paper on screen.
            vm.examError != null && vm.paper == null && vm.scoreResult == null ->
                Column(modifier = Modifier.padding(20.dp)) {
                    // Clearing exam state before leaving lets the start check above fire on the
                    // next visit.
                    GhostButton(stringResource(R.string.back), { vm.clearExam(); onDone() }, reduced = reduced)
                    Spacer(Modifier.height(16.dp))
                    // The network constant becomes a localized message; any other error text is
                    // shown as it is.
                    ErrorLine(if (vm.examError == AcademyViewModel.NETWORK_ERROR) stringResource(R.string.error_network) else vm.examError!!)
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
        // The certificate celebration plays once a certificate is issued.
        CertificateConfetti(vm.issueResult?.code, reduced)
    }
}

/* ---------- the paper itself ---------- */

@Composable
private fun PaperView(vm: AcademyViewModel, paper: Paper, reduced: Boolean) {
    // One state slot per question; null means the question is still unanswered.
    val answers = remember(paper.paper) { mutableStateOf(List<Int?>(paper.total) { null }) }
    // The remaining seconds start at the full limit and are shared with the header item, which
    // reads them.
    val remaining = remember(paper.paper) { mutableStateOf(paper.limitSeconds) }
    // This flag is also passed to the button item, so a manual submit and the timer path can both
    // check it.
    val submitted = remember(paper.paper) { mutableStateOf(false) }
    LaunchedEffect(paper.paper) {
        // A limit of zero or less means no countdown and no automatic submit.
        if (paper.limitSeconds > 0) {
            // Count down from the moment the paper was started, then submit automatically.
            while (remaining.value > 0) {
                delay(1000)
                // Elapsed time comes from the wall clock since the start stamp, not from counting
                // ticks, so a late delay cannot stretch the exam; 65,400 ms gives 65 by integer
                // division.
                val elapsed = (System.currentTimeMillis() - vm.paperStartedAtMs) / 1000L
                remaining.value = examRemainingSeconds(paper.limitSeconds, elapsed)
            }
            // Unanswered questions are sent as 0, and the flag stops a second submit.
            if (!submitted.value) { submitted.value = true; vm.submitExam(answers.value.map { it ?: 0 }) }
        }
    }
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
        item { PaperViewHeaderItem(paper, remaining).invoke(this) }
        items(paper.questions.size) { i -> PaperViewQuestionItem(paper, answers, reduced).invoke(this, i) }
        item { PaperViewButtonItem(answers, vm, submitted, reduced) }
    }
}

/* ---------- the result ---------- */

@Composable
private fun ScoreResultView(vm: AcademyViewModel, result: ScoreResult, track: String, reduced: Boolean, onDone: () -> Unit, onGoCerts: () -> Unit) {
    val openUrl = rememberUrlOpener()
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
        item { ScoreResultItem(result, reduced) }
        if (result.breakdown.isNotEmpty()) {
            item(content = ExamListItems.breakdownLabel)
            items(result.breakdown.size) { i -> ScoreBreakdownItem(result, i) }
        }
        if (result.missed.isNotEmpty()) {
            item(content = ExamListItems.missedLabel)
            items(result.missed.size) { i -> MissedNoteItem(result, i) }
        }
        if (result.review.isNotEmpty()) {
            item(content = ExamListItems.reviewLabel)
            items(result.review.size) { i -> ScoreReviewItem(result, vm, i) }
        }
        val passToken = result.token
        // The issue block needs a passed final that has a token and is not invalidated; the local
        // copy of the token lets it be passed on as non-null.
        if (result.passed && result.kind == "final" && passToken != null && !result.invalidated) {
            item { ScoreResultIssueContent(vm, openUrl, reduced, onGoCerts, track, passToken) }
        }
        // The footer is always the last row, whichever sections above are empty.
        item { ScoreFooterItem(vm, onDone, reduced) }
    }
}
