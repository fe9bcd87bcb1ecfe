package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.melsanix.mobile.domain.Track

/**
 * Stores one queue row's inputs for rerunning queueScreenContent5. The four () -> Unit callbacks
 * share a type, so their order is checked only by reading.
 */
class QueueScreenLambda5(
    private val track: Track,
    private val current: Boolean,
    private val onPlay: () -> Unit,
    private val onInfo: () -> Unit,
    private val onEnqueueNext: () -> Unit,
    private val onRemove: () -> Unit,
    private val query: String,
    private val search: Boolean,
    private val canDrag: Float,
    private val modifier: Modifier,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * $changed and $changed1 are forwarded as stored, before the composer and force flag.
     */
    public final override fun invoke(`$composer`: Composer?, `$force`: Int) {
        queueScreenContent5(
            this.track,
            this.current,
            this.onPlay,
            this.onInfo,
            this.onEnqueueNext,
            this.onRemove,
            this.query,
            this.search,
            this.canDrag,
            this.modifier,
            this.`$changed`,
            this.`$changed1`,
            `$composer`,
            `$force`,
        )
    }
}
