/*
 * Composes the home screen for a navigation destination and routes each of its callbacks to a
 * view-model action, a navigation call or both. Home data comes from one shared State and playback
 * from another. The playback State is read only when the play-or-recommend callback fires, not
 * during composition. The liquid flag picks how recent plays are opened and is also handed to
 * playAndOpen.
 */
package com.melsanix.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.PlaybackState
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.screens.HomeScreen

internal class HomeDestinationContent(
    private val vm: AppViewModel,
    private val liquid: Boolean,
    private val nav: NavHostController,
    private val playbackDelegate: State<PlaybackState>,
    private val homeDelegate: State<HomeUiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A delegated read inside composition, so the screen recomposes whenever the home State
        // changes.
        val homeState by homeDelegate
        // The play-or-recommend callback checks playback at click time: with a current track it
        // skips to the next one, and with none it starts recommendations. Settings switches tabs
        // the way a bottom bar does, clearing up to the start destination while saving its state,
        // reusing the top copy and restoring the Me tab's saved stack.
        HomeScreen(
            state = homeState,
            onPlay = { track, queue -> playAndOpen(vm, liquid, nav, track, queue, "最近播放", "recent", true) },
            onPlayPlaylist = { playlist -> openPlaylistScreen(vm, nav, playlist) },
            onCollect = vm::openCollectSheet,
            onOpenLeaderboard = vm::openLeaderboard,
            onOpenAggregateSearch = vm::openAggregateSearch,
            onOpenSettings = { nav.navigate(RootTab.Me.route) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true } },
            onOpenRecent = {
                // Liquid layout shows recent plays as a playlist page; otherwise switch to the Recommend tab's recent segment.
                if (liquid) { vm.openRecentPlaylist(); nav.navigate("playlist") { launchSingleTop = true } }
                else {
                    // The same tab-switch options as settings, so the Recommend tab keeps one copy
                    // and gets its saved back stack back.
                    nav.navigate(RootTab.Recommend.route) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true }
                    // Setting the segment on the model picks the recent segment of the Recommend
                    // tab that was just selected.
                    vm.setRecommendSegment(RecommendSegment.Recent)
                }
            },
            onOpenPlaylists = { selectRootTab(vm, nav, RootTab.Library) },
            onOpenBiliFavs = { nav.navigate("bili_favs") { launchSingleTop = true } },
            onOpenPersonalFm = { openRecommendPlayer(vm, nav) },
            onConnectSource = { vm.requestLogin(MusicSourceType.BILIBILI) },
            onRefreshRecommend = vm::startRecommendIfReady,
            onPlayOrStartRecommend = {
                if (playbackDelegate.value.current != null) vm.next() else vm.startRecommendIfReady()
            },
            onClearRecent = vm::clearRecent,
            onRemoveRecent = { vm.removeFromRecent(it.id) },
            // The screens the two model calls above show: 排行榜 on the playlist page, 搜索 on the Search tab.
            onShowPlaylist = { navigateToPlaylistScreen(nav) },
            onShowSearch = { selectRootTab(vm, nav, RootTab.Search) },
            onImportPlaylist = vm::openImportPlaylistSheet,
        )
    }
}
