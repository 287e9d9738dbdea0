/*
 * Defines form-field label composables, each a top-level lambda showing one string that
 * stringResource resolves from a numeric id; being vals, each label is one stored lambda shared by
 * every caller.
 */
package net.alvorix.academyapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each id goes straight to stringResource, so changing a label's text means changing its number
 * here.
 */
internal val certCodeLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(118)) }

internal val displayNameLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(129)) }

internal val certNameLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(130)) }

internal val entitlementCodeLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(155)) }

internal val newPinLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(167)) }

internal val repeatPinLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(168)) }

internal val currentPasswordLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(147)) }

internal val newPasswordLabel: @Composable () -> Unit =
    @Composable { Text(stringResource(148)) }
