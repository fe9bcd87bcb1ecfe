/*
 * Stores all arguments of one UpSpaceScreen call so that invoke can repeat that call with the same
 * values. Nothing is computed, and each field is passed straight through, some under a different
 * parameter name.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.UpSpaceUiState

/** 重组时用相同参数重新调用 UpSpaceScreen。 */
internal class UpSpaceScreenRestart(
    private val state: UpSpaceUiState,
    private val onBack: () -> Unit,
    private val onOpenSeason: (BilibiliApi.UpSeason) -> Unit,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val onOpenTrack: (Track) -> Unit,
    private val onPrevPage: () -> Unit,
    private val onNextPage: () -> Unit,
    private val onRetry: () -> Unit,
    private val onRefresh: () -> Unit,
    private val modifier: Modifier,
    private val onToggleFollow: () -> Unit,
    private val onBackCollections: () -> Unit,
    private val onPlayCollectionNext: (BilibiliApi.UpSeason) -> Unit,
    private val onAddCollectionToPlaylist: (BilibiliApi.UpSeason) -> Unit,
) {
    /**
     * When editing, note that onOpenSeason goes to onSelectCollection and onOpenTrack to
     * onQueueTrackNext, while the other callbacks and the modifier keep their names. References
     * are fixed at construction, so a changed state needs a new instance.
     */
    @Composable
    operator fun invoke() {
        // UpSpaceScreen has no refresh of its own (onRetry reloads the works), so onRefresh is not passed.
        UpSpaceScreen(
            state = state,
            onBack = onBack,
            onSelectCollection = onOpenSeason,
            onPlayTrack = onPlayTrack,
            onQueueTrackNext = onOpenTrack,
            onPrevPage = onPrevPage,
            onNextPage = onNextPage,
            onRetry = onRetry,
            modifier = modifier,
            onToggleFollow = onToggleFollow,
            onBackCollections = onBackCollections,
            onPlayCollectionNext = onPlayCollectionNext,
            onAddCollectionToPlaylist = onAddCollectionToPlaylist,
        )
    }
}
