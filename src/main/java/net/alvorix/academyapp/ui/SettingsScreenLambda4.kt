package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.alvorix.academyapp.data.UserInfo

/**
 * Card content with the registry and leaderboard switches. Toggling either one clears the
 * saved flag and note of the social settings.
 */
internal class SettingsScreenLambda4(
    private val user: UserInfo?,
    private val vm: AcademyViewModel,
    private val registryDelegate: MutableState<Boolean>,
    private val leaderboardDelegate: MutableState<Boolean>,
    private val socialSavedDelegate: MutableState<Boolean>,
    private val socialNoteDelegate: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        with(scope) {
        // Both switches are disabled with no user or while the settings are busy. Any change
        // resets the saved flag and the note, so an earlier save result is not shown for an
        // unsaved edit.
        SettingsSwitchRow(
            stringResource(Res.string.settings_registry_title),
            stringResource(Res.string.settings_registry_sub),
            registryDelegate.value, enabled = user != null && !vm.settingsBusy,
        ) { registryDelegate.value = it; socialSavedDelegate.value = false; socialNoteDelegate.value = null }
        // This switch clears the same social flag and note as the registry switch, since both
        // belong to one settings group.
        SettingsSwitchRow(
            stringResource(Res.string.settings_leaderboard_title),
            stringResource(Res.string.settings_leaderboard_sub),
            leaderboardDelegate.value, enabled = user != null && !vm.settingsBusy,
        ) { leaderboardDelegate.value = it; socialSavedDelegate.value = false; socialNoteDelegate.value = null }
        }
    }
}
