/*
 * Shared building blocks for the screens: a card container, two button styles, labels, a loading
 * spinner, a progress bar, answer choice rows, settings rows and a duration formatter. Each
 * pressable control takes a press state from rememberPressable(reduced) and passes that state's
 * interaction source to the underlying control. The pressed modifier then scales the control from
 * the same state, so the press feedback and the reduce-motion flag travel together. Colours come
 * from the Sentinel palette in the theme package.
 */
package net.alvorix.academyapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import net.alvorix.academyapp.data.durationParts
import net.alvorix.academyapp.ui.theme.sentinelBackground
import net.alvorix.academyapp.ui.theme.sentinelContainer
import net.alvorix.academyapp.ui.theme.sentinelContainerHigh
import net.alvorix.academyapp.ui.theme.sentinelDanger
import net.alvorix.academyapp.ui.theme.sentinelGreen
import net.alvorix.academyapp.ui.theme.sentinelMuted
import net.alvorix.academyapp.ui.theme.sentinelSurfaceVariant
import net.alvorix.academyapp.ui.theme.sentinelText

/** A rounded card; its content is laid out in a column. */
@Composable
fun SentinelCard(
    modifier: Modifier = Modifier,
    container: Color = sentinelSurfaceVariant,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before the background, so the fill has rounded corners. The padding comes
    // last, so it sits inside the fill.
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(container).padding(16.dp),
        content = content,
    )
}

// The press sink of rememberPressable, applied to a button.
private fun Modifier.pressed(press: PressState) = graphicsLayer { scaleX = press.scale; scaleY = press.scale }

/** The main action: solid green; greyed when disabled, a spinner while busy. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    reduced: Boolean = false,
) {
    // The same press state feeds both the button's interaction source and the pressed scale, so
    // the button scales in step with its own presses.
    val press = rememberPressable(reduced)
    // Busy also disables the button, so a caller cannot start a second request while one is
    // running.
    Button(
        onClick = onClick,
        modifier = modifier.pressed(press),
        enabled = enabled && !busy,
        interactionSource = press.interaction,
        colors = ButtonDefaults.buttonColors(
            containerColor = sentinelGreen, contentColor = sentinelBackground,
            disabledContainerColor = sentinelContainerHigh, disabledContentColor = sentinelMuted,
        ),
    ) {
        // While busy, the spinner replaces the label entirely.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = sentinelMuted, strokeWidth = 2.dp)
        else Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** An outlined action in green. */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    reduced: Boolean = false,
) {
    // GhostButton has no enabled or busy parameter, so it can be clicked at any time.
    val press = rememberPressable(reduced)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.pressed(press),
        interactionSource = press.interaction,
        border = BorderStroke(1.dp, sentinelGreen),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = sentinelGreen),
    ) { Text(text, style = MaterialTheme.typography.labelLarge) }
}

@Composable
fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelLarge, color = sentinelGreen)
}

@Composable
fun ErrorLine(message: String) {
    Text(message, style = MaterialTheme.typography.bodyMedium, color = sentinelDanger)
}

@Composable
fun LoadingBlock() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = sentinelGreen)
    }
}

/** A thin bar filled to [fraction] (0..1). */
@Composable
fun ProgressLine(fraction: Float) {
    // The outer box is the 6 dp grey track. The inner box fills the clamped fraction of it.
    Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(sentinelContainerHigh)) {
        // Values are clamped to 0..1: 0.5 fills half, 1.3 fills all, and -0.2 draws nothing.
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(6.dp).clip(CircleShape).background(sentinelGreen))
    }
}

/**
 * One answer choice with its letter (A, B, …). [accent] marks a checked answer: green right, red
 * wrong.
 */
@Composable
fun ChoiceRow(
    index: Int,
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color? = null,
    enabled: Boolean = true,
    reduced: Boolean = false,
) {
    val press = rememberPressable(reduced)
    // The edge colour has a precedence: a given accent wins, then green for a selected row, then
    // the plain container colour.
    val edge = accent ?: if (selected) sentinelGreen else sentinelContainerHigh
    // Pressed comes before clip, so the whole rounded row scales. Indication is null, so the press
    // scale is the only touch feedback. Clickable comes before padding, so the padded area
    // responds too.
    Row(
        modifier.fillMaxWidth().pressed(press).clip(RoundedCornerShape(12.dp))
            .background(if (selected) sentinelContainerHigh else sentinelContainer)
            .border(1.dp, edge, RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, interactionSource = press.interaction, indication = null, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The letter is counted from 'A' by index, so index 0 gives A and 2 gives C.
        Text(('A' + index).toString(), style = MaterialTheme.typography.labelLarge, color = accent ?: if (selected) sentinelGreen else sentinelMuted)
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, color = sentinelText)
    }
}

@Composable
fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the text column take all the width the switch leaves free, which pins
        // the switch to the end.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = sentinelText)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = sentinelMuted)
        }
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked, onCheckedChange = onChange, enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = sentinelGreen, checkedThumbColor = sentinelBackground),
        )
    }
}

@Composable
fun SettingsRow(label: String, value: String) {
    // SpaceBetween puts the label at the start and the value at the end of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodyMedium, color = sentinelMuted)
        Text(value, style = MaterialTheme.typography.bodyMedium, color = sentinelText)
    }
}

/** "1 d 2 h 5 min": the non-zero parts of [seconds], most significant first; "0 s" for none. */
@Composable
fun durationText(seconds: Int): String {
    // The four unit labels are zipped in order with durationParts. If durationParts gives 1, 2, 5
    // and 0, the zero is filtered out and the result is "1 d 2 h 5 min".
    val units = listOf(stringResource(8), stringResource(9), stringResource(10), stringResource(11))
    val parts = durationParts(seconds).zip(units).filter { it.first > 0 }
    // When every part is zero, the last unit label is used for the "0" text.
    return if (parts.isEmpty()) "0 ${units[3]}" else parts.joinToString(" ") { "${it.first} ${it.second}" }
}
