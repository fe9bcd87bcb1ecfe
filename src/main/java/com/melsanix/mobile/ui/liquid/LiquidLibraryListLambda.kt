/*
 * Packs the library list's inputs into one object that can serve as a lazy list's content block.
 * When called with a LazyListScope, it hands that scope and every stored value to
 * LiquidLibraryListContent, which adds the items.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState
import com.melsanix.mobile.ui.theme.LiquidTokens

/**
 * Function1<LazyListScope, Unit> is the same type as LazyListScope.() -> Unit, so an instance fits
 * wherever lazy list content is expected.
 */
class LiquidLibraryListLambda(
    private val onImportPlaylist: () -> Unit,
    private val tokens: LiquidTokens,
    private val createNameState: MutableState<String>,
    private val showCreateState: MutableState<Boolean>,
    private val liked: Playlist?,
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val recent: List<Track>,
    private val onOpenRecent: () -> Unit,
    private val state: LibraryUiState,
    private val bili: List<Playlist>,
    private val onLoginBili: () -> Unit,
    private val onOpenBiliList: () -> Unit,
    private val onOpenCache: () -> Unit,
    private val items: List<Playlist>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(LazyColumn: LazyListScope) {
        // Arguments are positional, and several callbacks share the type () -> Unit, so swapping
        // two would still compile but wire the wrong action.
        LiquidLibraryListContent(
            onImportPlaylist,
            tokens,
            createNameState,
            showCreateState,
            liked,
            onOpenPlaylist,
            recent,
            onOpenRecent,
            state,
            bili,
            onLoginBili,
            onOpenBiliList,
            onOpenCache,
            items,
            LazyColumn,
        )
    }
}
