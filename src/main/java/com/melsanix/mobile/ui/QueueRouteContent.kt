/*
 * Builds the queue screen by filling QueueScreen's inputs from the view model, the navigation
 * controller and several Compose State holders. Content reads each holder's current value while
 * composing, so a change to any of them recomposes the screen. Most callbacks pass view model
 * methods by reference. The rest are remembered lambdas, keyed on what they capture so they are
 * rebuilt only when those change. Those lambdas also navigate, or pass playback through
 * playAndOpen.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.screens.QueueScreen

/**
 * Takes State holders rather than plain values so that each composition sees their latest values.
 */
internal class QueueRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val liquid: Boolean,
    private val recommend: State<RecommendUiState>,
    private val queueTracks: State<List<Track>>,
    private val playback: State<PlaybackState>,
    private val playMode: State<PlayModeLabel>,
    private val queueSearch: State<QueueSearchUiState>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val queueFromStore = queueTracks.value
        // onPlay reads recommend.value when it is tapped, not when it is remembered, so each play
        // uses the source label and id that are current at that moment.
        QueueScreen(
            // An empty stored queue falls back to the player's own queue
            queue = queueFromStore.ifEmpty { playback.value.queue },
            currentId = playback.value.current?.id,
            playMode = playMode.value,
            sourceLabel = recommend.value.sourceLabel,
            searchState = queueSearch.value,
            onClearSearch = remember(vm, nav) { { vm.clearQueueSearch(); nav.popBackStack(); Unit } },
            onPlay = remember(vm, liquid, nav, recommend) {
                { track, queue ->
                    playAndOpen(vm, liquid, nav, track, queue, recommend.value.sourceLabel, recommend.value.sourceId)
                }
            },
            onTogglePlayMode = vm::cyclePlayMode,
            onRemove = vm::removeFromQueue,
            onSearchSong = remember(vm, nav) {
                { track ->
                    vm.beginReplaceTrack(track)
                    // beginReplaceTrack runs first so the track to be replaced is set before
                    // Search opens, and launchSingleTop stops a second Search entry from stacking
                    // if Search is already on top.
                    nav.navigate(RootTab.Search.route) { launchSingleTop = true }
                    Unit
                }
            },
            onDownloadTrack = vm::downloadTrack,
            onToggleFavorite = vm::toggleLikeCurrent,
            onDownloadCurrent = vm::cacheCurrentTrack,
            onMove = vm::moveQueueItem,
            onClearQueue = vm::clearQueue,
            onCollectSong = remember(vm) { { vm.openCollectSheet(null); Unit } },
            onSearchQueueSong = vm::onQueueSearchQueryChange,
            onLoadMoreQueueSearch = vm::loadMoreQueueSearch,
            onSubmitQueueSearch = vm::submitQueueSearch,
            onQueueSearchPlay = remember(vm) { { track -> vm.playFromQueueSearch(track); Unit } },
            onShuffle = vm::shuffleQueue,
            onPlayNext = vm::queuePlayNext,
        )
    }
}
