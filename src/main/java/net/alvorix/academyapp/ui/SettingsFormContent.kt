/*
 * Renders the profile settings form: two single-line name fields bound to MutableState values
 * owned by the caller, then an email row when the view model holds a user. Each edit is passed
 * through capSettingsName before it is stored. Because an edit also resets the saved state, the
 * caller's saved indicator only holds until the next keystroke. The labels arrive as composables,
 * so their text is chosen by the caller.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.capSettingsName
import net.alvorix.academyapp.ui.theme.sentinelGreen

/**
 * Declared on ColumnScope so the fields and the optional email row stack vertically in the
 * caller's Column.
 */
@Composable
internal fun ColumnScope.SettingsFormContent(
    displayName: MutableState<String>,
    certName: MutableState<String>,
    vm: AcademyViewModel,
    profileSaved: MutableState<Boolean>,
    profileNote: MutableState<String?>,
    displayNameLabel: @Composable () -> Unit,
    certNameLabel: @Composable () -> Unit
) {
    // Editing either name resets the saved flag and clears the profile note
    OutlinedTextField(
        value = displayName.value,
        onValueChange = { s: String ->
            displayName.value = capSettingsName(s)
            profileSaved.value = false
            profileNote.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = displayNameLabel,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = sentinelGreen,
            focusedLabelColor = sentinelGreen
        )
    )
    Spacer(
        Modifier.height(10.dp)
    )
    // This field is handled the same way as the display-name field but writes to certName, and it
    // also resets profileSaved and profileNote.
    OutlinedTextField(
        value = certName.value,
        onValueChange = { s: String ->
            certName.value = capSettingsName(s)
            profileSaved.value = false
            profileNote.value = null
        },
        modifier = Modifier.fillMaxWidth(),
        label = certNameLabel,
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = sentinelGreen,
            focusedLabelColor = sentinelGreen
        )
    )
    // The email row appears only when vm.me and its user are both non-null. Otherwise the form
    // ends after the second field, with no trailing spacer.
    val info = vm.me?.user
    if (info != null) {
        Spacer(
            Modifier.height(10.dp)
        )
        // The label is string resource 131 and the value is the user's email as held by the view
        // model; this row is read-only here.
        SettingsRow(
            stringResource(131),
            info.email
        )
    }
}
