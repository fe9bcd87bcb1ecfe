/*
 * Renders the UpSpace route from the current UpSpaceUiState and wires UpSpaceScreen's callbacks to
 * AppViewModel methods for following, collections, paging, retry and queueing. Going back clears
 * the up-space state before it pops the back stack.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.ui.screens.UpSpaceScreen

/**
 * liquid is fixed when the object is built. When it is false, playing a track also opens the
 * recommend player.
 */
internal class UpSpaceRouteContent(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val liquid: Boolean,
    private val upSpaceDelegate: State<UpSpaceUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val state = upSpaceDelegate.value
        // These three positional arguments compile only because every named argument before them
        // sits in its own position. Reordering UpSpaceScreen's parameters would break this call or
        // bind the wrong callbacks.
        UpSpaceScreen(
            state = state,
            onBack = { vm.clearUpSpace(); nav.popBackStack() },
            onToggleFollow = vm::toggleUpFollow,
            onPlayTrack = { clicked, queue ->
                vm.playFromUpSpace(clicked, queue)
                if (!liquid) openRecommendPlayer(vm, nav)
            },
            onSelectCollection = vm::openUpCollection,
            onBackCollections = vm::backToUpCollections,
            vm::playCollectionNext,
            vm::addCollectionToPlaylist,
            vm::queuePlayNext,
            onPrevPage = vm::loadUpVideosPrevPage,
            onNextPage = vm::loadUpVideosNextPage,
            onRetry = vm::reloadUpVideos,
        )
    }
}
