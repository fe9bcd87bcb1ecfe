/*
 * Shows the cache manager as a navigation destination: its UI state comes from a Compose State,
 * and each screen action is forwarded to the view model. On entry it asks the view model to
 * refresh the listing, and the screen then redraws as that state changes.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.ui.screens.CacheManagerScreen

internal class CacheManagerRoute(
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val liquid: Boolean,
    private val cacheManager: State<CacheManagerUiState>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reload the cache listing once when the screen is entered
        LaunchedEffect(Unit) {
            vm.refreshCacheManager()
        }
        // Reading through the delegate subscribes this composable to the state, so a finished
        // refresh recomposes the screen with the new listing.
        val cacheState by cacheManager
        CacheManagerScreen(
            state = cacheState,
            onBack = { nav.popBackStack() },
            onDeleteTrack = vm::removeCachedTrack,
            onClearDownloads = vm::clearOfflineCacheOnly,
            onClearStream = vm::clearStreamCacheOnly,
            onClearAll = vm::clearAllCaches,
            onPlayTrack = { cached ->
                playAndOpen(vm, liquid, nav, cached.track, listOf(cached.track), "缓存", "cache", localOnly = true)
            }
        )
    }
}
