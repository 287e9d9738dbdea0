/*
 * Builds the bottom block of the paper view from the shared answers state and the view model. It
 * checks whether every answer is filled, and that one check both shows the hint and enables the
 * submit button. A click marks the shared submitted flag and then hands the answers to the view
 * model.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R
import net.alvorix.academyapp.ui.theme.sentinelMuted

/** Bottom item of the paper view: a hint while some questions are still
 *  unanswered, the exam error if there is one, and the submit button.
 *  Unanswered entries are sent as 0. */
@Composable
internal fun PaperViewButtonItem(
    answers: MutableState<List<Int?>>,
    vm: AcademyViewModel,
    submitted: MutableState<Boolean>,
    reduced: Boolean,
) {
        // Also true for an empty list. For answers [2, null, 1] it is false, so the hint shows and
        // the button is disabled.
        val allAnswered = answers.value.all { it != null }
        if (!allAnswered) {
            Text(
                stringResource(95),
                color = sentinelMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
        }
        // If the key equals NETWORK_ERROR, the localized network message is shown. Any other key
        // is shown as plain text.
        vm.examError?.let { errKey ->
            ErrorLine(if (errKey == AcademyViewModel.NETWORK_ERROR) stringResource(R.string.error_network) else errKey)
            Spacer(Modifier.height(8.dp))
        }
        // For answers [3, null], submitExam receives [3, 0]. The busy state comes straight from
        // the view model.
        PrimaryButton(
            text = stringResource(94),
            onClick = {
                submitted.value = true
                vm.submitExam(answers.value.map { it ?: 0 })
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = allAnswered,
            busy = vm.busy,
            reduced = reduced
        )
        Spacer(Modifier.height(20.dp))
}
