/*
 * Shows playback preferences by combining player settings with the cache size label from
 * MeUiState, and forwards each change to a view model setter. Opening the cache manager refreshes
 * the listing, then navigates with launchSingleTop so repeated taps do not stack copies; that
 * route refreshes again when it enters composition.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.ui.screens.PlaybackPrefsScreen

internal class PlaybackPrefsRoute(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val playerSettings: State<PlayerSettings>,
    private val me: State<MeUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both states are read by delegation, so a change to either the settings or the cache size
        // label recomposes this screen.
        val ps by playerSettings
        val meState by me
        PlaybackPrefsScreen(
            settings          = ps,
            cacheSizeLabel    = meState.cacheSizeLabel,
            onBack            = { nav.popBackStack() },
            onStreamQuality   = vm::setAudioQuality,
            onDownloadQuality = vm::setDownloadQuality,
            onGaplessEnabled  = vm::setGaplessEnabled,
            onReplayGainMode  = vm::setReplayGainMode,
            onClearCache      = vm::clearAllCaches,
            onOpenCacheManager = {
                vm.refreshCacheManager()
                nav.navigate("cache_manager") { launchSingleTop = true }
            }
        )
    }
}
