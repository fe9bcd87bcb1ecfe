/*
 * Renders a save button that passes the current rename text to the callback and then hides the
 * rename UI by clearing the shared flag.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PlaylistDetailRenameButton(
    onRename: (String) -> Unit,
    renameText: MutableState<String>,
    showRename: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            onRename(renameText.value)
            showRename.value = false
        },
    ) {
        Text(text = "保存")
    }
}
