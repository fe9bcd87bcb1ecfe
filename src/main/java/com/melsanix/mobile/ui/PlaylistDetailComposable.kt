/*
 * Works out from the shown playlist's id which actions the detail screen may offer, then connects
 * the screen's callbacks to the view model and the navigation controller. Fixed ids and the
 * "local-" prefix separate local, liked-mirror, recent and leaderboard lists, and a Bilibili
 * source marks a favorites list. Each editing callback checks its flag again before it calls the
 * view model. Play callbacks run only after markExplicitPlaylistPlay returns true.
 */
package com.melsanix.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.ui.navigation.RootTab
import com.melsanix.mobile.ui.screens.PlaylistDetailScreen
import kotlinx.coroutines.launch

@Composable
fun PlaylistDetailComposable(
    scope: androidx.compose.animation.AnimatedContentScope,
    entry: NavBackStackEntry,
    vm: AppViewModel,
    nav: NavHostController,
    playlistDetail: State<PlaylistDetailUiState>,
) {
        val detailPlaylist = playlistDetail.value.playlist
        // A null playlist gives an empty id, so every flag below comes out false.
        val detailPid = detailPlaylist?.id.orEmpty()
        val isLikedMirror = detailPid == "local-liked"
        val isRecent       = detailPid == "recent"
        // 排行榜 is read-only: no cover, no menu, no clean.
        val isLeaderboard  = detailPid == LEADERBOARD_ID
        // "local-liked" also matches this prefix, so the liked mirror counts as local. canRename
        // and canDeleteLocal exclude it explicitly. For example, with "local-liked", track removal
        // stays allowed but rename is not.
        val isLocal        = detailPid.startsWith("local-")
        // Cover editing needs this flag. It is true for local and remote lists but false for
        // recent and the leaderboard.
        val hasPid         = detailPid.isNotBlank() && !isRecent && !isLeaderboard
        val canRename      = isLocal && !isLikedMirror
        val canRemoveTracks = isLocal || isLikedMirror || isRecent
        val canDeleteLocal = isLocal && !isLikedMirror
        val isBiliFavPl =
            !isLocal && !isRecent && !isLikedMirror && !isLeaderboard &&
                detailPlaylist?.source == MusicSourceType.BILIBILI
        PlaylistDetailScreen(
            state = playlistDetail.value,
            onBack = { leavePlaylistScreen(nav, vm) },
            onTrackClick = { t, list ->
                if (vm.markExplicitPlaylistPlay()) {
                    vm.playFromPlaylistDetail(t, list)
                }
            },
            onPlayAll = {
                // Read the tracks at click time, not at composition time
                val list = playlistDetail.value.tracks
                if (list.isNotEmpty() && vm.markExplicitPlaylistPlay()) {
                    // Passing null as the track means no start track is chosen, so play uses the
                    // whole list.
                    vm.playFromPlaylistDetail(null, list)
                }
            },
            onRenameLocalPlaylist = { name ->
                detailPlaylist?.id?.let { id ->
                    if (canRename) vm.renameLocalPlaylist(id, name)
                }
            },
            onRemoveLocalTrack = { trackId ->
                detailPlaylist?.id?.let { id ->
                    if (canRemoveTracks) vm.removeFromLocalPlaylist(id, trackId)
                }
            },
            onCollectTrackSheet = { vm.openCollectSheet(it) },
            onChooseLocalCoverFromGallery = { uriStr ->
                detailPlaylist?.id?.let { id ->
                    if (hasPid) vm.setPlaylistCover(id, uriStr)
                }
            },
            onDeleteLocalPlaylist = {
                detailPlaylist?.id?.let { id ->
                    if (canDeleteLocal) {
                        // Deletion runs in viewModelScope, so it outlives this screen. The screen
                        // is left right away without waiting for deletion to finish.
                        vm.viewModelScope.launch { vm.deleteLocalPlaylist(id) }
                        leavePlaylistScreen(nav, vm)
                    }
                }
            },
            onRefresh = vm::refreshPlaylistDetail,
            onLoadPrevPage = vm::loadPlaylistPrevPage,
            onLoadNextPage = vm::loadPlaylistNextPage,
            onOpenUpSpaceProfile = { track ->
                val cur = nav.currentBackStackEntry?.destination?.route
                if (cur != "up_space") {
                    // The route check avoids navigating again, but openUpSpace still runs with the
                    // new track either way.
                    nav.navigate("up_space") { launchSingleTop = true }
                }
                vm.openUpSpace(track)
            },
            onReplaceTrackWithSearch = { track ->
                val pid = detailPlaylist?.id
                vm.beginReplaceTrack(track, pid)
                nav.navigate(RootTab.Search.route) {
                    launchSingleTop = true
                    // Popping to Home with saved state, then restoring Search's state, switches
                    // tabs like the bottom bar does rather than stacking another Search screen.
                    popUpTo(RootTab.Home.route) { saveState = true }
                    restoreState = true
                }
            },
            onCleanInvalidBiliTracks = if (isBiliFavPl) {
                { vm.cleanInvalidInCurrentBiliFav() }
            } else {
                // Null hides the clean action for every list that is not a Bilibili favorites
                // list.
                null
            },
            isLocalOrRecent = isLocal || isRecent,
            canEditPlaylistCover = hasPid,
            canRenamePlaylist = canRename,
            hasLocalPlaylist = canRemoveTracks,
            canDeleteLocalPlaylist = canDeleteLocal,
            isBiliFavDetail = isBiliFavPl,
        )
}
