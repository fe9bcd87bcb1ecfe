/*
 * Adds the library destination to a navigation graph: on entry it asks the view model to refresh
 * the library, then draws LibraryScreen from the latest library state. Screen callbacks call
 * view-model actions, navigate with launchSingleTop so repeated taps don't stack the same
 * destination, or both, with the view-model call made before navigating.
 */
package com.melsanix.mobile.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.ui.screens.LibraryScreen

/**
 * liquid is used only by the play-and-open callback.
 */
internal fun NavGraphBuilder.libraryRouteContent(
    route: String,
    vm: AppViewModel,
    nav: NavHostController,
    liquid: Boolean,
    libraryState: State<LibraryUiState>,
) {
    composable(
        route = route,
        content = {
            LaunchedEffect(Unit) {
                // Keyed on Unit, so the refresh runs once per entry into composition rather than
                // on every recomposition.
                vm.refreshLibrary()
            }
            LibraryScreen(
                state = libraryState.value,
                onOpenPlaylist = { pl ->
                    openPlaylistScreen(vm, nav, pl)
                },
                onOpenRecent = {
                    vm.openRecentPlaylist()
                    navigateToPlaylistScreen(nav)
                },
                onOpenBiliFavs = { nav.navigate("bili_favs") { launchSingleTop = true } },
                onOpenCacheManager = {
                    vm.refreshCacheManager()
                    nav.navigate("cache_manager") { launchSingleTop = true }
                },
                onCreatePlaylist = vm::createLocalPlaylist,
                onPlayAndOpen = { track, queue -> playAndOpen(vm, liquid, nav, track, queue, "最近播放", "recent", true) },
                onCollect = { track -> vm.openCollectSheet(track) },
                onRemoveRecent = vm::removeFromRecent,
                onRequestLogin = { vm.requestLogin(MusicSourceType.BILIBILI) },
                onImportPlaylist = vm::openImportPlaylistSheet,
            )
        },
    )
}
