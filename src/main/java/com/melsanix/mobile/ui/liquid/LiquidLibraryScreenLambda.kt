/*
 * Keeps the library screen's state, its ten callbacks and its modifier, so the screen body can be
 * drawn later by calling invoke with no arguments.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.ui.LibraryUiState

class LiquidLibraryScreenLambda(
    private val state: LibraryUiState,
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val onImportPlaylist: () -> Unit,
    private val onOpenRecent: () -> Unit,
    private val onOpenCache: () -> Unit,
    private val onSelect: (Long) -> Unit,
    private val onToggleLike: (Long, Boolean) -> Unit,
    private val onDelete: (Long) -> Unit,
    private val onCreate: (String) -> Unit,
    private val onLoginBili: () -> Unit,
    private val onOpenBiliList: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) {
    /**
     * Every call draws the body again with the values fixed at construction; `changed`, `changed1`
     * and `defaults` are the compiler's masks and are not passed on.
     */
    @Composable
    operator fun invoke() {
        // Order must match LiquidLibraryScreenBody's parameters; several () -> Unit callbacks
        // share a type, so a swap among them would compile and wire the wrong action.
        LiquidLibraryScreenBody(
            state,
            onOpenPlaylist,
            onImportPlaylist,
            onOpenRecent,
            onOpenCache,
            onSelect,
            onToggleLike,
            onDelete,
            onCreate,
            onLoginBili,
            onOpenBiliList,
            modifier,
        )
    }
}
