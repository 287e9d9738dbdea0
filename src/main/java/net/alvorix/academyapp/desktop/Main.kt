/*
 * Starts the desktop app with one 1100 by 800 dp window titled Sentinel Academy, showing AppRoot
 * inside SentinelTheme. Closing that window exits the whole application.
 */
package net.alvorix.academyapp.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import net.alvorix.academyapp.ui.AppRoot
import net.alvorix.academyapp.ui.painterResource
import net.alvorix.academyapp.ui.theme.SentinelTheme

fun main(args: Array<String>) = application {
    val windowState = rememberWindowState(width = 1100.dp, height = 800.dp)

    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "Sentinel Academy",
        icon = painterResource(10001), // app icon
    ) {
        SentinelTheme { AppRoot() }
    }
}
