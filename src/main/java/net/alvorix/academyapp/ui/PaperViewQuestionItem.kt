/*
 * Renders one question of a paper as a lazy-list item chosen by position: a one-based counter, the
 * question text and a ChoiceRow for each choice. Selections live in a caller-owned state holding
 * one nullable choice index per question, and a tap replaces that whole list so anything reading
 * the state recomposes.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.ui.theme.sentinelMuted

internal class PaperViewQuestionItem(
    private val paper: Paper,
    private val answers: MutableState<List<Int?>>,
    private val reduced: Boolean,
) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be valid for both paper.questions and answers.value, or these lookups throw.
        val q = paper.questions[index]
        Column(Modifier.padding(bottom = 18.dp)) {
            Text(
                stringResource(92, index + 1, paper.total),
                style = MaterialTheme.typography.labelLarge,
                color = sentinelMuted,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                q.q,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(8.dp))
            q.choices.forEachIndexed { c, label ->
                ChoiceRow(
                    index = c,
                    text = label,
                    selected = answers.value[index] == c,
                    onClick = {
                        val next = answers.value.toMutableList()
                        next[index] = c
                        answers.value = next
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                    reduced = reduced,
                )
            }
        }
    }
}
