package com.melsanix.mobile.ui

import androidx.lifecycle.viewModelScope
import com.melsanix.mobile.domain.Track
import kotlinx.coroutines.launch

/** Replace through search in 我喜欢的音乐 ("local-liked") or 最近播放 ("recent"): the track changes in its own store. */
internal fun AppViewModel.replaceInLikedOrRecent(pid: String, oldId: String, track: Track) {
    viewModelScope.launch {
        if (track.id == oldId) {
            // The same track picked again: nothing to change.
        } else if (pid == "recent") {
            sessionRecent.removeAll { it.id == track.id }
            sessionRecent.replaceAll { if (it.id == oldId) track else it }
            runCatching { recentStore.replace(oldId, track) }
        } else {
            likedStore.replace(oldId, track)
        }
        refreshHome()
        refreshLibrary()
        _playlistDetail.value.playlist?.takeIf { it.id == pid }?.let { openPlaylist(it) }
        _toast.value = "已替换为「${track.title}」"
    }
}
