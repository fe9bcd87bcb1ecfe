/*
 * Builds the collect sheet's state from the given or currently playing track, the local playlists
 * and, only when logged in, the remote favourite folders. It then replaces _collect in one
 * assignment, so the sheet opens fully populated.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.Track

internal suspend fun AppViewModel.openCollectSheetLoad(givenTrack: Track?, openBiliTab: Boolean) {
    // Returns without showing the sheet when there is neither a given nor a current track.
    val t = givenTrack ?: playback.value.current ?: return
    runCatching { localPl.purgeEmptyJunk(true) }
    val list = localPl.list().map { it.toPlaylist() }
    val loggedIn = runCatching { biliApi.isLoggedInCookie() }.getOrDefault(false)
    val folders = if (loggedIn) {
        runCatching {
            biliApi.favFolders().map { f -> BiliFavOption(id = f.id, title = f.title, count = f.count) }
        }.getOrDefault(emptyList())
    } else {
        emptyList()
    }
    // Keep the previously selected folder if it still exists, otherwise pick the one with the fewest items
    val defaultBiliSel = _collect.value.selectedBiliFolderId
        ?.takeIf { sel -> folders.any { it.id == sel } }
        ?: folders.minByOrNull { it.count }?.id
    val expanded = runCatching { expandIfSeries(t) }.getOrElse { listOf(t) }
    // The larger of the series size and pageCount wins, with pageCount lifted to at least 1: 3
    // expanded with pageCount 5 gives 5, and 1 expanded with pageCount 0 gives 1.
    val songCount = maxOf(expanded.size, t.pageCount.coerceAtLeast(1))
    _collect.value = CollectUiState(
        visible = true,
        track = t,
        localPlaylists = list,
        tab = if (openBiliTab) CollectTab.Bili else CollectTab.Local,
        biliLoggedIn = loggedIn,
        biliFolders = folders,
        selectedBiliFolderId = defaultBiliSel,
        seriesCount = songCount,
    )

}
