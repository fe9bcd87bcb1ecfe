/*
 * Renders a playlist-list route: it reads HomeUiState from the held State and hands its playlists
 * to BiliFavListScreen. Back pops the NavHostController, opening goes through openPlaylistScreen,
 * and cleaning goes to the view model.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.ui.screens.BiliFavListScreen

internal class BiliFavRouteContent(
    private val nav: NavHostController,
    private val vm: AppViewModel,
    private val homeDelegate: State<HomeUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading value during composition subscribes this call, so any change to the playlists
        // recomposes the screen.
        val home = homeDelegate.value
        BiliFavListScreen(
            playlists = home.playlists,
            onBack = { nav.popBackStack() },
            onOpen = { pl -> openPlaylistScreen(vm, nav, pl) },
            onCleanInvalid = vm::cleanInvalidInAllBiliFavs,
        )
    }
}
