/*
 * Shows a placeholder label while the shared name state is empty, then always draws the passed-in
 * content after it.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateNamePlaceholder(
    private val createName: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // A name made only of spaces is not empty, so the label hides then.
        if (createName.value.isEmpty()) {
            Text("歌单名称", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        }
        inner()
    }
}
