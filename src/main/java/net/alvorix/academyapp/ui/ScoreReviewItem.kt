/*
 * Shows one question from the score review by joining three lists at the same index. These are
 * result.review (correctness, correct answer index, explanation), vm.reviewPaper's questions (text
 * and choices) and vm.reviewAnswers (the chosen index). The paper and answer lookups use
 * getOrNull, so missing entries drop lines instead of failing. Colour follows item.correct, green
 * for right and danger for wrong.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.CheckQ
import net.alvorix.academyapp.data.ReviewItem
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.ui.theme.sentinelDanger
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

/**
 * One reviewed question: its number, the question text, the chosen answer,
 * the correct answer when it was missed, and the explanation.
 */
@Composable
internal fun LazyItemScope.ScoreReviewItem(
  result: ScoreResult,
  vm: AcademyViewModel,
  index: Int,
) {
  // index must lie within result.review, because get throws outside it. The other two lookups
  // tolerate shorter or absent lists.
  val item: ReviewItem = result.review.get(index)
  val question: CheckQ? = vm.reviewPaper?.questions?.getOrNull(index)
  val mine: Int? = vm.reviewAnswers.getOrNull(index)
  // The header passes a one-based position and the total, e.g. index 0 of a 5-item review passes 1
  // and 5 to string 92.
  Column(
      modifier = Modifier.padding(bottom = 12.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      content = {
    Text(
        text = stringResource(92,
            (index + 1), result.review.size),
        color = if (item.correct) sentinelGreen else sentinelDanger,
        style = MaterialTheme.typography.labelLarge,
    )
    if (question != null) {
      // The question text and both answer lines need the paper question. When it is missing, only
      // the header and explanation remain.
      Spacer(Modifier.height(4.dp))
      Text(
          text = question.q,
          color = MaterialTheme.colorScheme.onBackground,
          style = MaterialTheme.typography.bodyLarge,
      )
      // The chosen answer shows only when it indexes a real choice, e.g. with 4 choices a stored 4
      // is skipped. Its colour comes from item.correct, not from comparing it with item.answer.
      if (mine != null && question.choices.indices.contains(mine)) {
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(102, question.choices.get(mine)),
            color = if (item.correct) sentinelGreen else sentinelDanger,
            style = MaterialTheme.typography.bodyMedium,
        )
      }
      // The correct answer appears only for missed questions, and only when item.answer is a valid
      // choice index.
      if (!item.correct && question.choices.indices.contains(item.answer)) {
        Spacer(Modifier.height(2.dp))
        Text(
            text = stringResource(101,
                question.choices.get(item.answer)),
            color = sentinelGreen,
            style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
    val exp: String? = item.explain
    if (exp != null) {
      // The explanation sits outside the question check, so it still shows when the paper question
      // is missing.
      Spacer(Modifier.height(2.dp))
      Text(
          text = exp,
          color = sentinelMuted,
          style = MaterialTheme.typography.bodyMedium,
      )
    }
  })
}
