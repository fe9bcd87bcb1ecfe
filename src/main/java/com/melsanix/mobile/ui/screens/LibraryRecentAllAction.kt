/*
 * Draws the small tappable label in the recent section's title row, which calls onOpenRecent when
 * tapped.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LibraryRecentAllAction(
    private val onOpenRecent: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Text(
            "全部",
            modifier = Modifier
                .clickable(onClick = onOpenRecent)
                .padding(4.dp),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
