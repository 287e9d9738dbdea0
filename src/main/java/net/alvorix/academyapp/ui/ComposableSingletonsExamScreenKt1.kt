package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Runs inside a lazy list item, so it renders only when that item is composed.
 */
internal val examScreenLambda1: @Composable LazyItemScope.() -> Unit =
    @Composable {
        SectionLabel(stringResource(103))
        Spacer(modifier = Modifier.height(8.dp))
    }
