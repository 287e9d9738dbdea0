/*
 * Builds the home list's header item: a greeting, the streak card, and the heading for the tracks
 * listed below, separated by fixed spacers.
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
import net.alvorix.academyapp.R

/** Header content emitted as a LazyColumn item. */
@Composable
internal fun LazyItemScope.HomeScreenHeaderItem(vm: AcademyViewModel) {
    // When `vm.me` or its user is null, the greeting is still shown, formatted with an empty name.
    Text(
        stringResource(R.string.home_greeting, vm.me?.user?.displayName ?: ""),
        color = MaterialTheme.colorScheme.onBackground,
        style = MaterialTheme.typography.headlineMedium,
    )
    Spacer(Modifier.height(16.dp))
    StreakCard(vm)
    Spacer(Modifier.height(20.dp))
    SectionLabel(stringResource(R.string.home_available_tracks))
    Spacer(Modifier.height(10.dp))
}
