/*
 * Wraps the queue-search play action as a function object, so it can be passed where a (Track) ->
 * Unit is expected.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.Track

/**
 * A (Track) -> Unit object that plays a queue-search result through playFromQueueSearch.
 */
private class PlayFromQueueSearchRef(
    private val vm: AppViewModel,
    private val scope: AnimatedContentScope,
    private val queueSearch: State<QueueSearchUiState>,
    private val nav: NavHostController,
    private val liquid: Boolean,
) : (Track) -> Unit {
    /**
     * Each call hands the tapped track to the view model to play.
     */
    override fun invoke(track: Track) {
        vm.playFromQueueSearch(track)
    }
}
