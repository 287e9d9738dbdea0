/*
 * Draws the Certificates and Settings tabs from the AcademyViewModel. Both pages sit in TabPage
 * and read vm.me and vm.catalog. Each action goes back to the view model, which reports the
 * outcome in one of two ways: through its own fields (verifyResult, busy, settingsBusy), or
 * through a callback that writes a note into local state. The settings cards follow one pattern:
 * remembered edit state, a save call that takes a callback, and a SaveNote line that shows success
 * or the failure text.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.R
import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

/**
 * Passed to AboutCardContent on the Settings page.
 */
const val APP_VERSION = "1.0.0"

/** A scrolling tab page. */
@Composable
private fun TabPage(content: @Composable ColumnScope.() -> Unit) {
    // The background is drawn before the scroll, so it stays put. The padding comes after
    // verticalScroll, so it scrolls with the content as part of it.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * A smaller body style than the Muted in AuthScreens.kt. Each file keeps its own private copy.
 */
@Composable
private fun Muted(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = sentinelMuted)
}

/** A save's outcome: the saved line in green, or what went wrong. */
@Composable
private fun SaveNote(saved: Boolean, note: String?, savedText: String) {
    // Both lines can show at once if both values are set. The callers in this file set them so
    // that only one appears.
    if (saved) Text(savedText, style = MaterialTheme.typography.bodyMedium, color = sentinelGreen)
    note?.let { ErrorLine(it) }
}

/** A settings card's save: its outcome, then the button; [save] reports null when saved, else the text. */
@Composable
private fun SaveRow(vm: AcademyViewModel, saved: MutableState<Boolean>, note: MutableState<String?>, reduced: Boolean,
                    save: ((String?) -> Unit) -> Unit) {
    // The callback sets saved to true only for a null result and stores the result as the note. A
    // success therefore clears any old error, and a failure hides the old saved line. The button
    // stays disabled until vm.me is loaded. It shares vm.settingsBusy with every other settings
    // button, so they all spin together.
    Spacer(Modifier.height(8.dp))
    SaveNote(saved.value, note.value, stringResource(135))
    PrimaryButton(stringResource(134), { save { saved.value = it == null; note.value = it } },
        enabled = vm.me != null, busy = vm.settingsBusy, reduced = reduced)
}

@Composable
fun CertificatesScreen(vm: AcademyViewModel, reduced: Boolean) {
    // An unloaded account shows as an empty list, which gives the empty-state text.
    val certs = vm.me?.certList ?: emptyList()
    // Maps each track slug to its display name for the certificate cards. With duplicate slugs,
    // associate keeps the last one. With no catalog, the map is empty.
    val trackNames = vm.catalog?.tracks?.associate { it.slug to it.name } ?: emptyMap()
    val code = remember { mutableStateOf("") }
    TabPage {
        SectionLabel(stringResource(111))
        if (certs.isEmpty()) Muted(stringResource(112))
        certs.forEach { SentinelCard(Modifier.fillMaxWidth()) { CertificateCardContent(it, trackNames) } }
        Spacer(Modifier.height(10.dp))
        SectionLabel(stringResource(116))
        Muted(stringResource(117))
        AcademyTextField(code.value, { code.value = it }, certCodeLabel)
        PrimaryButton(stringResource(119), { vm.verify(code.value) }, enabled = code.value.isNotBlank(), busy = vm.busy, reduced = reduced)
        // The cases are checked in order, so a found result wins even if lookupError is also set.
        // The two known error markers get fixed messages, any other error text is shown raw, and
        // the last branch covers no match with no error.
        vm.verifyResult?.let { r ->
            when {
                r.found -> SentinelCard(Modifier.fillMaxWidth()) { VerifySection(r, reduced) }
                r.lookupError == AcademyViewModel.RATE_LIMITED -> ErrorLine(stringResource(126))
                r.lookupError == AcademyViewModel.NETWORK_ERROR -> ErrorLine(stringResource(R.string.error_network))
                r.lookupError != null -> ErrorLine(r.lookupError)
                else -> ErrorLine(stringResource(121))
            }
        }
    }
}

@Composable
fun SettingsScreen(vm: AcademyViewModel, reduced: Boolean) {
    // Null until the account is loaded. Every field below then falls back to an empty string or
    // false.
    val user = vm.me?.user
    // Each field starts from what the Academy holds and follows only that value, so saving one
    // card leaves the other cards' unsaved edits alone.
    val displayName = remember(user?.displayName) { mutableStateOf(user?.displayName ?: "") }
    val certName = remember(user?.certName) { mutableStateOf(user?.certName ?: "") }
    // Each card has its own saved flag and note, so a save on one card leaves the outcome lines of
    // the others unchanged.
    val profileSaved = remember { mutableStateOf(false) }
    val profileNote = remember { mutableStateOf<String?>(null) }
    val registry = remember(user?.registry) { mutableStateOf(user?.registry ?: false) }
    val leaderboard = remember(user?.leaderboard) { mutableStateOf(user?.leaderboard ?: false) }
    val socialSaved = remember { mutableStateOf(false) }
    val socialNote = remember { mutableStateOf<String?>(null) }
    val anniversary = remember(user?.notifyCertAnniversary) { mutableStateOf(user?.notifyCertAnniversary ?: false) }
    val notifySaved = remember { mutableStateOf(false) }
    val notifyNote = remember { mutableStateOf<String?>(null) }
    // The password fields are not keyed to the account. They keep their text until a successful
    // change clears them.
    val current = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    // Holds a pair (ok, text) from the last attempt, or null before any attempt.
    var passwordNote by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val code = remember { mutableStateOf("") }
    var codeNote by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Switches the PIN card between the two PIN fields and the set, change and remove buttons.
    var editingPin by remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val pinRepeat = remember { mutableStateOf("") }
    var pinNote by remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    TabPage {
        Text(stringResource(127), style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.onBackground)

        SectionLabel(stringResource(128))
        SentinelCard(Modifier.fillMaxWidth()) {
            SettingsFormContent(displayName, certName, vm, profileSaved, profileNote, displayNameLabel, certNameLabel)
            Spacer(Modifier.height(8.dp))
            Muted(stringResource(132))
            // The save gets the current edits of both fields, plus the callback that SaveRow uses
            // to show the outcome.
            SaveRow(vm, profileSaved, profileNote, reduced) { vm.saveProfile(displayName.value, certName.value, it) }
        }

        SectionLabel(stringResource(136))
        SentinelCard(Modifier.fillMaxWidth()) {
            // The returned content is invoked in this card's column scope, so its rows stack with
            // the lines below.
            SocialCardContent(user, vm, registry, leaderboard, socialSaved, socialNote).invoke(this)
            Muted(stringResource(141))
            SaveRow(vm, socialSaved, socialNote, reduced) { vm.saveSocial(registry.value, leaderboard.value, it) }
        }

        SectionLabel(stringResource(142))
        SentinelCard(Modifier.fillMaxWidth()) {
            NotificationsCardContent(user, vm, anniversary, notifySaved, notifyNote).invoke(this)
            SaveRow(vm, notifySaved, notifyNote, reduced) { vm.saveNotifications(anniversary.value, it) }
        }

        SectionLabel(stringResource(145))
        SentinelCard(Modifier.fillMaxWidth()) {
            Muted(stringResource(146))
            AcademyTextField(current.value, { current.value = it }, currentPasswordLabel, secret = true)
            AcademyTextField(newPassword.value, { newPassword.value = it }, newPasswordLabel, secret = true)
            Spacer(Modifier.height(8.dp))
            // With ok, text is drawn as the green saved line and the note is null. Without ok, the
            // same text becomes the error line. Exactly one of the two shows.
            passwordNote?.let { (ok, text) -> SaveNote(ok, text.takeUnless { ok }, text) }
            // This button has no enabled condition of its own, so it is only disabled while
            // vm.settingsBusy is true. The fields are cleared on success only, so a failed attempt
            // can be corrected in place.
            PrimaryButton(stringResource(149), {
                vm.changePassword(current.value, newPassword.value) { ok, text ->
                    passwordNote = ok to text
                    if (ok) { current.value = ""; newPassword.value = "" }
                }
            }, busy = vm.settingsBusy, reduced = reduced)
        }

        SectionLabel(stringResource(153))
        SentinelCard(Modifier.fillMaxWidth()) {
            Muted(stringResource(154))
            if (user?.promo == true) Text(stringResource(157), color = sentinelGreen, style = MaterialTheme.typography.bodyMedium)
            AcademyTextField(code.value, { code.value = it }, entitlementCodeLabel)
            Spacer(Modifier.height(8.dp))
            codeNote?.let { (ok, text) -> SaveNote(ok, text.takeUnless { ok }, text) }
            PrimaryButton(stringResource(156), {
                // The code stays in the field after either result.
                vm.applyCode(code.value) { ok, text -> codeNote = ok to text }
            }, enabled = code.value.isNotBlank(), busy = vm.settingsBusy, reduced = reduced)
        }

        SectionLabel(stringResource(160))
        SentinelCard(Modifier.fillMaxWidth()) {
            Muted(stringResource(161))
            Spacer(Modifier.height(6.dp))
            // vm.hasPin picks both the status text and its colour: green when a PIN is set, muted
            // when not.
            Text(stringResource(if (vm.hasPin) 165 else 166), style = MaterialTheme.typography.bodyMedium,
                color = if (vm.hasPin) sentinelGreen else sentinelMuted)
            pinNote?.let { (ok, text) -> SaveNote(ok, text.takeUnless { ok }, text) }
            if (editingPin) {
                AcademyTextField(pin.value, { pin.value = it }, newPinLabel, secret = true)
                AcademyTextField(pinRepeat.value, { pinRepeat.value = it }, repeatPinLabel, secret = true)
                Spacer(Modifier.height(8.dp))
                PrimaryButton(stringResource(169), {
                    // savePin returns synchronously: null means saved, otherwise the text of the
                    // problem. On success the editor closes and both fields are emptied. On
                    // failure the typed PINs stay.
                    val problem = vm.savePin(pin.value, pinRepeat.value)
                    // appString is used here because stringResource is @Composable and cannot be
                    // called inside a click handler.
                    pinNote = if (problem == null) true to appString(172) else false to problem
                    if (problem == null) { editingPin = false; pin.value = ""; pinRepeat.value = "" }
                }, reduced = reduced)
            } else {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Opening the editor clears the previous note, so an old success or error is
                    // not shown above fresh fields.
                    PrimaryButton(stringResource(if (vm.hasPin) 163 else 162), { editingPin = true; pinNote = null }, reduced = reduced)
                    // The removal note is set right after removePin is called, without checking a
                    // result.
                    if (vm.hasPin) GhostButton(stringResource(164), { vm.removePin(); pinNote = true to appString(173) }, reduced = reduced)
                }
            }
        }

        SentinelCard(Modifier.fillMaxWidth()) {
            // Motion preference is read from and written to MotionPrefs directly, not through the
            // view model.
            SettingsSwitchRow(stringResource(178), stringResource(179), MotionPrefs.enabled) { MotionPrefs.set(it) }
        }

        SentinelCard(Modifier.fillMaxWidth()) {
            Muted(stringResource(175))
            Spacer(Modifier.height(8.dp))
            GhostButton(stringResource(174), { vm.signOut() }, reduced = reduced)
        }

        SectionLabel(stringResource(176))
        SentinelCard(Modifier.fillMaxWidth()) {
            AboutCardContent(APP_VERSION).invoke(this)
            Spacer(Modifier.height(4.dp))
            // DesktopStore.osKeyStorageActive chooses which of the two storage notes is shown.
            Muted(stringResource(if (DesktopStore.osKeyStorageActive) 180 else 181))
        }
    }
}
