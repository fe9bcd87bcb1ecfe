/*
 * Shows an indefinite snackbar with no dismiss button and suspends until it yields a result; the
 * action button appears only when the toast supplies a label.
 */
package com.melsanix.mobile.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

private suspend fun awaitSnackResult(
    host: SnackbarHostState,
    message: String,
    toast: AppViewModel.ActionToast?,
): SnackbarResult {
    // A null toast or a null label both give a null label, so the snackbar has no action button.
    val label = toast?.actionLabel
    return host.showSnackbar(
        message = message,
        actionLabel = label,
        withDismissAction = false,
        duration = SnackbarDuration.Indefinite,
    )
}
