package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.QueueSearchUiState

/**
 * Builds list content against a LazyListScope receiver rather than drawing directly. draggedIndex,
 * targetIndex and dragOffset are state holders, not copied values, so item code reads and writes
 * the live drag position.
 */
class QueueScreenLambda9(
    private val loading: Boolean,
    private val uiState: QueueSearchUiState,
    private val localResults: List<Track>,
    private val onPlaySearchResult: (Track) -> Unit,
    private val query: String,
    private val onViewAllSearchResults: () -> Unit,
    private val searchedQueue: List<Track>,
    private val filteredQueue: List<Track>,
    private val queueAction: String,
    private val onQueueAction: (Track) -> Unit,
    private val search: Boolean,
    private val onMove: (Int, Int) -> Unit,
    private val current: Float,
    private val onDragEnd: (Int, Int) -> Unit,
    private val onPlay: Function1<Track?, Unit>,
    private val onInfo: Function1<Track?, Unit>,
    private val draggedIndex: MutableIntState,
    private val targetIndex: MutableIntState,
    private val dragOffset: MutableFloatState,
) : Function1<LazyListScope, Unit> {
    /**
     * The LazyColumn scope is appended last, after all nineteen captured values, to match
     * queueScreenContent9's parameter order.
     */
    public final override fun invoke(`$this$LazyColumn`: LazyListScope) {
        queueScreenContent9(
            this.loading,
            this.uiState,
            this.localResults,
            this.onPlaySearchResult,
            this.query,
            this.onViewAllSearchResults,
            this.searchedQueue,
            this.filteredQueue,
            this.queueAction,
            this.onQueueAction,
            this.search,
            this.onMove,
            this.current,
            this.onDragEnd,
            this.onPlay,
            this.onInfo,
            this.draggedIndex,
            this.targetIndex,
            this.dragOffset,
            `$this$LazyColumn`,
        )
    }
}
