/*
 * Renders the anniversary notification switch into a caller's column. Every value it reads or
 * writes is a MutableState passed in by the caller, so the caller sees each change and keeps the
 * state across recompositions.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.alvorix.academyapp.data.UserInfo

/**
 * Card content with the anniversary switch. Toggling it clears the saved flag and note of the
 * notification settings.
 */
internal class NotificationsCardContent(
    private val user: UserInfo?,
    private val vm: AcademyViewModel,
    private val anniversary: MutableState<Boolean>,
    private val notifySaved: MutableState<Boolean>,
    private val notifyNote: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        with(scope) {
        // The switch is disabled when user is null or when vm.settingsBusy is true. On change, the
        // lambda stores the new value first and then resets the status fields.
        SettingsSwitchRow(
            stringResource(Res.string.settings_anniversary_title),
            stringResource(Res.string.settings_anniversary_sub),
            anniversary.value, enabled = user != null && !vm.settingsBusy,
        ) { anniversary.value = it; notifySaved.value = false; notifyNote.value = null }
        }
    }
}
