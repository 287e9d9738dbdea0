/*
 * Holds fixed entries for lazy lists as composable lambdas with a LazyItemScope receiver, grouped
 * into one object per screen, so a list can pass them straight to item(content = ...). Each entry
 * draws either a section label or muted note followed by vertical spacing, or a LoadingBlock. They
 * keep no state and need no call order.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.ui.theme.SentinelMuted

object HomeListItems {
  /**
   * Uses bodyMedium in the muted colour, then leaves an 8 dp gap before the next item.
   */
  internal val notEnrolledNote: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(51),
      style = MaterialTheme.typography.bodyMedium,
      color = SentinelMuted,
    )
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val electivesLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(stringResource(60))
    Spacer(modifier = Modifier.height(10.dp))
  }
}

object LessonListItems {
  internal val loading: @Composable LazyItemScope.() -> Unit = {
    LoadingBlock()
  }

  /**
   * Draws the same LoadingBlock as loading.
   */
  internal val missing: @Composable LazyItemScope.() -> Unit = {
    LoadingBlock()
  }
}

/**
 * Labels that open with a 14 dp spacer set a new section off from the items above, while
 * breakdownLabel has no top gap.
 */
object ExamListItems {
  internal val selectQuizLabel: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(14.dp))
    SectionLabel(stringResource(Res.string.select_a_quiz))
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val loading: @Composable LazyItemScope.() -> Unit = {
    LoadingBlock()
  }

  internal val reviewLabel: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(14.dp))
    SectionLabel(stringResource(100))
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val breakdownLabel: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(stringResource(103))
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val missedLabel: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(14.dp))
    SectionLabel(stringResource(104))
    Spacer(modifier = Modifier.height(8.dp))
  }
}
