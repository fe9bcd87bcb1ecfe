/*
 * Turns the library screen's state, lists and callbacks into a function over LazyListScope, so the
 * object can be used wherever a LazyListScope.() -> Unit is accepted, since Kotlin treats
 * non-literal function values with and without a receiver as interchangeable. Invoking it forwards
 * every stored value unchanged to libraryScreenItems, with the given scope as receiver.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import com.melsanix.mobile.domain.Playlist

/**
 * renameState, deleteState, createName and showCreate are MutableState holders passed through by
 * reference, so writes made by the list items reach their owner and recompose anything reading
 * them.
 */
internal class LibraryScreenListContent(
    private val locals: List<Playlist>,
    private val state: com.melsanix.mobile.ui.LibraryUiState,
    private val bili: List<Playlist>,
    private val recent: List<com.melsanix.mobile.domain.Track>,
    private val liked: Playlist?,
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val onOpenBiliList: () -> Unit,
    private val onOpenRecent: () -> Unit,
    private val onCreate: () -> Unit,
    private val onOpenLiked: () -> Unit,
    private val onOpenLocals: () -> Unit,
    private val renameState: androidx.compose.runtime.MutableState<Playlist?>,
    private val deleteState: androidx.compose.runtime.MutableState<Playlist?>,
    private val onPlayTrack: (com.melsanix.mobile.domain.Track, List<com.melsanix.mobile.domain.Track>) -> Unit,
    private val onCollectTrack: (com.melsanix.mobile.domain.Track) -> Unit,
    private val onRemoveRecent: (String) -> Unit,
    private val onImportPlaylist: () -> Unit,
    private val onLoginBili: () -> Unit,
    private val onOpenCache: () -> Unit,
    private val createName: androidx.compose.runtime.MutableState<String>,
    private val showCreate: androidx.compose.runtime.MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * Each call rebuilds the items from the values captured at construction, so showing new lists
     * or state needs a new instance.
     */
    override fun invoke(listScope: LazyListScope) {
        // Named arguments make order irrelevant here. onPlayTrack is passed as onPlayRecentTrack, and
        // the given listScope becomes the receiver.
        libraryScreenItems(
            locals = locals,
            state = state,
            bili = bili,
            recent = recent,
            liked = liked,
            onOpenPlaylist = onOpenPlaylist,
            onOpenBiliList = onOpenBiliList,
            onOpenRecent = onOpenRecent,
            onCreate = onCreate,
            onOpenLiked = onOpenLiked,
            onOpenLocals = onOpenLocals,
            renameState = renameState,
            deleteState = deleteState,
            onPlayRecentTrack = onPlayTrack,
            onCollectTrack = onCollectTrack,
            onRemoveRecent = onRemoveRecent,
            onImportPlaylist = onImportPlaylist,
            onLoginBili = onLoginBili,
            onOpenCache = onOpenCache,
            createName = createName,
            showCreate = showCreate,
            receiver = listScope,
        )
    }
}
