/*
 * Draws the gate screens shown before the tabs: sign in or sign up, the wait for email
 * confirmation, and the PIN lock. Each screen keeps what is typed in remembered Compose state and
 * hands it to the AcademyViewModel only when a button is pressed. What the view model sets
 * (notice, error, busy, lock failure) is read back on the next recomposition. All three screens
 * sit inside GateColumn and build their forms from AcademyTextField and the shared buttons.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted

/** A text field with a label slot; [secret] hides what is typed. */
@Composable
internal fun AcademyTextField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit, secret: Boolean = false) {
    // Single-line and full width. A secret field only masks what is drawn, so onValueChange still
    // receives the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = sentinelGreen, focusedLabelColor = sentinelGreen),
    )
}

/** A centred, scrolling column of at most 440 dp for the screens before the tabs. */
@Composable
private fun GateColumn(content: @Composable () -> Unit) {
    // The outer Box scrolls the whole page. Because widthIn comes before fillMaxWidth, the column
    // is as wide as the window up to 440 dp: 300 dp on a 300 dp window and 440 dp on a 1000 dp
    // one. The 24 dp padding lies inside that width.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 440.dp).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Id 10001 is the app icon entry of DRAWABLES. It is drawn at 56 dp above the content
            // of every gate screen.
            Image(painterResource(10001), contentDescription = stringResource(3), modifier = Modifier.size(56.dp))
            content()
        }
    }
}

@Composable
private fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
}

@Composable
private fun Muted(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = sentinelMuted)
}

/** Sign in, or create an account. */
@Composable
fun AuthScreen(vm: AcademyViewModel, reduced: Boolean) {
    // These values live only while AuthScreen stays composed. Switching between sign in and sign
    // up keeps the email and password already typed.
    var signUp by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    GateColumn {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            vm.authNotice?.let { with(AuthNoticeContent(it)) { invoke() } }
            Title(stringResource(if (signUp) 14 else 13))
            if (!signUp) Muted(stringResource(15))
            if (signUp) AcademyTextField(name, { name = it }, { FieldLabel(stringResource(18))() })
            AcademyTextField(email, { email = it }, { FieldLabel(stringResource(16))() })
            AcademyTextField(password, { password = it }, { FieldLabel(stringResource(17))() }, secret = true)
            if (signUp) {
                SectionLabel(stringResource(23))
                AcademyTextField(code, { code = it }, { FieldLabel(stringResource(24))() })
            }
            // NETWORK_ERROR is a marker matched by value and gets its own composable. Any other
            // non-null text is shown as it stands.
            when (val err = vm.authError) {
                null -> Unit
                AcademyViewModel.NETWORK_ERROR -> authNetworkError()
                else -> ErrorLine(err)
            }
            // The click reads the fields at press time: sign up sends name, email, password and
            // code, and sign in sends only email and password. While vm.busy is true,
            // PrimaryButton is disabled and shows a spinner, so a second press cannot start
            // another request.
            PrimaryButton(
                stringResource(if (signUp) 20 else 19),
                { if (signUp) vm.signUp(name, email, password, code) else vm.signIn(email, password) },
                Modifier.fillMaxWidth(),
                enabled = email.isNotBlank() && password.isNotEmpty() || signUp,
                busy = vm.busy,
                reduced = reduced,
            )
            // Flips the mode and clears the view model's auth error, so an error from one form
            // does not appear on the other.
            GhostButton(
                stringResource(if (signUp) 22 else 21),
                { signUp = !signUp; vm.clearAuthError() },
                Modifier.fillMaxWidth(),
                reduced = reduced,
            )
        }
    }
}

/** After account creation: the confirmation email is on its way. */
@Composable
fun PendingConfirmScreen(vm: AcademyViewModel) {
    GateColumn {
        Title(stringResource(31))
        Muted(stringResource(32))
        Spacer(Modifier.height(4.dp))
        PrimaryButton(stringResource(33), { vm.backToSignIn() }, Modifier.fillMaxWidth())
    }
}

/** The app PIN lock, shown at start while a PIN is set. */
@Composable
fun LockScreen(vm: AcademyViewModel, reduced: Boolean) {
    var pin by remember { mutableStateOf("") }
    GateColumn {
        Title(stringResource(34))
        Muted(stringResource(35))
        // Keeps digits only, and at most six of them. For example, pasting 12a34567 leaves 123456.
        AcademyTextField(pin, { pin = it.filter(Char::isDigit).take(6) }, { FieldLabel(stringResource(36))() }, secret = true)
        if (vm.lockFailed) ErrorLine(stringResource(38))
        // The field is emptied right after unlock is called, whatever the outcome. A wrong PIN is
        // reported only through vm.lockFailed.
        PrimaryButton(stringResource(37), { vm.unlock(pin); pin = "" }, Modifier.fillMaxWidth(), enabled = pin.isNotEmpty(), reduced = reduced)
        // Signing out is the way off this screen without entering the PIN.
        GhostButton(stringResource(39), { vm.signOut() }, Modifier.fillMaxWidth(), reduced = reduced)
    }
}
