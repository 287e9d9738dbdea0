/*
 * Calling an instance like a function draws its stored label as default-styled text.
 */
package net.alvorix.academyapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FieldLabel(private val label: String) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
