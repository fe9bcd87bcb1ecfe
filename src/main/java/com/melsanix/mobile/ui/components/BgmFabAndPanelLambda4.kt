package com.melsanix.mobile.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.BgmUiState

/** 把捕获的参数连同 Composer 一并转交给 BgmFabAndPanel。 */
class BgmFabAndPanelLambda4(
    val state: BgmUiState,
    val tracks: List<Track>,
    val title: String,
    val onOpen: () -> Unit,
    val onPlayNow: (Track) -> Unit,
    val onPlayNext: (Track) -> Unit,
    val onCollect: (Track) -> Unit,
    val onClose: () -> Unit,
    val onSelect: (Track) -> Unit,
    val onRetry: () -> Unit,
    val onDismiss: () -> Unit,
    val onStop: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) {
    /**
     * Each call reruns BgmFabAndPanel with the values fixed at construction. Only composer
     * and force come from the caller, so changing a callback or flag needs a new instance. Named
     * arguments keep reordering here harmless.
     */
    @Composable
    operator fun invoke() {
        BgmFabAndPanel(
            state = state,
            tracks = tracks,
            title = title,
            onOpen = onOpen,
            onPlayNow = onPlayNow,
            onPlayNext = onPlayNext,
            onCollect = onCollect,
            onClose = onClose,
            onSelect = onSelect,
            onRetry = onRetry,
            onDismiss = onDismiss,
            onStop = onStop,
        )
    }
}
