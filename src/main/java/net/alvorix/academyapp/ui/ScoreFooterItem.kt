package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Item closing the exam score list: a full-width button that clears the exam and issue state on vm
 * before onDone runs, passing reduced through.
 */
@Composable
internal fun LazyItemScope.ScoreFooterItem(
	vm: AcademyViewModel,
	onDone: () -> Unit,
	reduced: Boolean,
) {
	// 18dp separates the button from the item above; clearing runs before onDone so whatever
	// onDone opens starts without the old exam state.
	Spacer(Modifier.height(18.dp))
	// Leave with a clean slate.
	GhostButton(
		stringResource(110),
		onClick = {
			vm.clearExam()
			vm.clearIssue()
			onDone()
		},
		modifier = Modifier.fillMaxWidth(),
		reduced = reduced,
	)
	// Bottom gap keeps the button off the list's end.
	Spacer(Modifier.height(12.dp))
}
