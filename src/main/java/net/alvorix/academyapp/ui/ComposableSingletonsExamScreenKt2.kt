package net.alvorix.academyapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val examScreenLambda2: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // The 14dp top gap separates this section from the one above; the first section has none.
        Spacer(modifier = Modifier.height(14.dp))
        SectionLabel(stringResource(104))
        Spacer(modifier = Modifier.height(8.dp))
    }
