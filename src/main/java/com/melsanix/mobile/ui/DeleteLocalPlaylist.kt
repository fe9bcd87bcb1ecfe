/*
 * Deletes a local playlist, clearing the detail view if it shows it.
 */
package com.melsanix.mobile.ui

internal suspend fun AppViewModel.deleteLocalPlaylist(playlistId: String) {
    // Non-local ids and local-liked are never deleted.
    if (!playlistId.startsWith("local-") || playlistId == "local-liked") return
    localPl.delete(playlistId)
    refreshHome()
    if (_playlistDetail.value.playlist?.id == playlistId) {
        _playlistDetail.value = PlaylistDetailUiState()
    }
    _toast.value = "已删除歌单"
}
