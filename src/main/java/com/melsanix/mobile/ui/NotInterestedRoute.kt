/*
 * Lists the tracks marked as not interested, taken from a Compose State, with undo sent to the
 * view model and playback sent through the shared playAndOpen helper.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.screens.NotInterestedScreen

internal class NotInterestedRoute(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val liquid: Boolean,
    private val notInterestedTracks: State<List<Track>>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val tracks by notInterestedTracks
        // Tapping a track hands playAndOpen that track alone as a one-item list, and unlike the
        // cache route, localOnly is not passed here.
        NotInterestedScreen(
            tracks = tracks,
            onBack = { nav.popBackStack() },
            onUndo = { vm.undoNotInterested(it) },
            onPlayTrack = { track ->
                playAndOpen(vm, liquid, nav, track, listOf(track), "不喜欢", "not-interested")
            }
        )
    }
}
