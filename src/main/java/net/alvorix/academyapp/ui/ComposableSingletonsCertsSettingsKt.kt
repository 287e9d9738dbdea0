package net.alvorix.academyapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is a fixed label slot; swapping an index changes which string appears where, with no
 * compile-time check.
 */
internal val certsSettingsLambda1: @Composable () -> Unit =
    @Composable { Text(stringResource(118)) }

internal val certsSettingsLambda2: @Composable () -> Unit =
    @Composable { Text(stringResource(129)) }

internal val certsSettingsLambda3: @Composable () -> Unit =
    @Composable { Text(stringResource(130)) }

internal val certsSettingsLambda4: @Composable () -> Unit =
    @Composable { Text(stringResource(155)) }

internal val certsSettingsLambda5: @Composable () -> Unit =
    @Composable { Text(stringResource(167)) }

internal val certsSettingsLambda6: @Composable () -> Unit =
    @Composable { Text(stringResource(168)) }

internal val certsSettingsLambda7: @Composable () -> Unit =
    @Composable { Text(stringResource(147)) }

/**
 * Indices are not sequential or sorted, so order here says nothing about order on screen.
 */
internal val certsSettingsLambda8: @Composable () -> Unit =
    @Composable { Text(stringResource(148)) }
