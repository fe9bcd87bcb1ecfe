package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.PlayModeLabel
import com.melsanix.mobile.ui.QueueSearchUiState

/**
 * Holds every argument of one screen call so the call can be run again later with the same inputs.
 * Several callbacks share the type () -> Unit, so a swap in field order against
 * queueScreenContent10 would still compile.
 */
class QueueScreenLambda10(
    private val items: List<Track>,
    private val title: String,
    private val playMode: PlayModeLabel,
    private val subtitle: String,
    private val uiState: QueueSearchUiState,
    private val onBack: () -> Unit,
    private val onOpenTitleMetadata: (Track, Int) -> Unit,
    private val onPlayMode: () -> Unit,
    private val onQueueQueryChange: (String) -> Unit,
    private val onSelectTrack: (Track) -> Unit,
    private val onClearQueueSearch: (String) -> Unit,
    private val onClearQueue: () -> Unit,
    private val onChooseServer: () -> Unit,
    private val onCheckConnection: () -> Unit,
    private val onSyncLibrary: () -> Unit,
    private val onPlaySearchResult: (Track) -> Unit,
    private val onViewAllSearchResults: () -> Unit,
    private val onOfflineCurrentOnly: () -> Unit,
    private val onQueueAction: (Track) -> Unit,
    private val onMove: (Int, Int) -> Unit,
    private val modifier: Modifier,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
    private val `$changed3`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The composer and force flag arrive at call time and are passed after all captured values.
     */
    public final override fun invoke(`$composer`: Composer?, `$force`: Int) {
        // The four $changed masks are passed exactly as captured, not recomputed, so each rerun
        // sees the same change bits as the first call.
        queueScreenContent10(
            this.items,
            this.title,
            this.playMode,
            this.subtitle,
            this.uiState,
            this.onBack,
            this.onOpenTitleMetadata,
            this.onPlayMode,
            this.onQueueQueryChange,
            this.onSelectTrack,
            this.onClearQueueSearch,
            this.onClearQueue,
            this.onChooseServer,
            this.onCheckConnection,
            this.onSyncLibrary,
            this.onPlaySearchResult,
            this.onViewAllSearchResults,
            this.onOfflineCurrentOnly,
            this.onQueueAction,
            this.onMove,
            this.modifier,
            this.`$changed`,
            this.`$changed1`,
            this.`$changed2`,
            this.`$changed3`,
            `$composer`,
            `$force`,
        )
    }
}
