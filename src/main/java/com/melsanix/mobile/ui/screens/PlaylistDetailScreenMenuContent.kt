/*
 * Shows up to four playlist header menu entries, always in the order rename, change cover, delete,
 * clean invalid, each only when its flag is true. Menu and rename-dialog visibility live in
 * caller-owned MutableState holders, labels come as composable slots, and the cover entry goes
 * through the supplied activity-result launcher.
 */
package com.melsanix.mobile.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Items of the playlist header menu; every item closes the menu before acting.
@Composable
internal fun ColumnScope.PlaylistDetailScreenMenuContent(
    canRename: Boolean,
    canChangeCover: Boolean,
    pickCover: ManagedActivityResultLauncher<String, Uri?>,
    canDeletePlaylist: Boolean,
    onDeletePlaylist: () -> Unit,
    canCleanInvalid: Boolean,
    onCleanInvalid: (() -> Unit)?,
    headerMenu: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
    renameText: @Composable () -> Unit,
    changeCoverText: @Composable () -> Unit,
    deletePlaylistText: @Composable () -> Unit,
    cleanInvalidText: @Composable () -> Unit,
) {
    // Rename only sets showRename; the caller decides what to show from it.
    if (canRename) {
        DropdownMenuItem(
            text = renameText,
            onClick = {
                headerMenu.value = false
                showRename.value = true
            },
        )
    }
    // The launcher's String input is the MIME filter, so only images are offered.
    if (canChangeCover) {
        DropdownMenuItem(
            text = changeCoverText,
            onClick = {
                headerMenu.value = false
                pickCover.launch("image/*")
            },
        )
    }
    if (canDeletePlaylist) {
        DropdownMenuItem(
            text = deletePlaylistText,
            onClick = {
                headerMenu.value = false
                onDeletePlaylist()
            },
        )
    }
    // With a null onCleanInvalid the item still appears and closes the menu, but does nothing
    // more.
    if (canCleanInvalid) {
        DropdownMenuItem(
            text = cleanInvalidText,
            onClick = {
                headerMenu.value = false
                onCleanInvalid?.invoke()
            },
        )
    }
}
