/*
 * Renders the registry and leaderboard switches into a caller's column, binding each one to
 * caller-owned MutableState. Both rows share a single saved flag and a single note, so a change to
 * either switch resets the status for the pair.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.alvorix.academyapp.data.UserInfo

/**
 * Card content with the registry and leaderboard switches. Toggling either one clears the
 * saved flag and note of the social settings.
 */
internal class SocialCardContent(
    private val user: UserInfo?,
    private val vm: AcademyViewModel,
    private val registry: MutableState<Boolean>,
    private val leaderboard: MutableState<Boolean>,
    private val socialSaved: MutableState<Boolean>,
    private val socialNote: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        with(scope) {
        // enabled is false when user is null or when the view model reports settingsBusy.
        SettingsSwitchRow(
            stringResource(Res.string.settings_registry_title),
            stringResource(Res.string.settings_registry_sub),
            registry.value, enabled = user != null && !vm.settingsBusy,
        ) { registry.value = it; socialSaved.value = false; socialNote.value = null }
        // This row uses the same enabled condition as the registry row, so both switches lock and
        // unlock together.
        SettingsSwitchRow(
            stringResource(Res.string.settings_leaderboard_title),
            stringResource(Res.string.settings_leaderboard_sub),
            leaderboard.value, enabled = user != null && !vm.settingsBusy,
        ) { leaderboard.value = it; socialSaved.value = false; socialNote.value = null }
        }
    }
}
