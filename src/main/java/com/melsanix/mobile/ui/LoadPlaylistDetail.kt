/*
 * Loads one playlist's tracks into _playlistDetail, picking a path by id and source. Bilibili
 * favorites are fetched as a single page of 40 with paging state kept, while recent, liked, local
 * and other-source playlists are loaded whole with paging off. Each path checks playlistOpenSeq
 * again after its awaits so only the latest open is published. The leaderboard id goes to
 * loadLeaderboard, remote failures become an error state, and local store failures fall back to an
 * empty list.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.MusicSourceType
import com.melsanix.mobile.domain.Playlist
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/** 加载歌单详情；seq 与 playlistOpenSeq 不一致时丢弃结果。B 站歌单按页加载首页，并把封面回填到首页与资料库列表。 */
internal suspend fun AppViewModel.loadPlaylistDetail(playlist: Playlist, seq: Int) {
    val pid = playlist.id
    if (pid == LEADERBOARD_ID) return loadLeaderboard(playlist, seq)
    // Ids "recent" and any "local-" id take the generic path even when tagged BILIBILI.
    if (!pid.startsWith("local-") && pid != "recent" && pid != "local-liked" &&
        playlist.source == MusicSourceType.BILIBILI
    ) {
        val page = runCatching {
            biliApi.favTracksPage(pid, 1, 40, true)
        }.getOrElse { e ->
            if (seq != playlistOpenSeq) return
            _playlistDetail.value = PlaylistDetailUiState(
                playlist = playlist,
                loading = false,
                error = e.message ?: "加载失败",
                requestSeq = seq,
            )
            return
        }
        if (seq != playlistOpenSeq || !currentCoroutineContext().isActive) return
        // Prefers the playlist's own non-blank cover, then the first track's cover.
        val cover = playlist.coverUrl?.takeIf { it.isNotBlank() } ?: page.tracks.firstOrNull()?.coverUrl
        // total 不大于 0 时用曲目数兜底
        val total = page.total.takeIf { it > 0 } ?: page.tracks.size
        val enriched = playlist.copy(coverUrl = cover ?: playlist.coverUrl, trackCount = total)
        val displayed = applyCover(enriched)
        // Checked again after applyCover so a newer open is not overwritten.
        if (seq != playlistOpenSeq) return
        // total keeps the raw page.total, so 12 tracks with total 0 show trackCount 12 but total
        // 0.
        _playlistDetail.value = PlaylistDetailUiState(
            playlist = displayed,
            tracks = page.tracks,
            loading = false,
            page = 1,
            hasMore = page.hasMore,
            total = page.total,
            error = if (page.tracks.isEmpty()) "歌单为空" else null,
            requestSeq = seq,
        )
        if (!cover.isNullOrBlank()) {
            // Only entries with a blank cover are filled, so existing covers are never replaced.
            _home.update { cur ->
                cur.copy(playlists = cur.playlists.map { pl ->
                    if (pl.id == playlist.id && pl.coverUrl.isNullOrBlank()) pl.copy(coverUrl = cover) else pl
                })
            }
            _library.update { cur ->
                cur.copy(biliPlaylists = cur.biliPlaylists.map { pl ->
                    if (pl.id == playlist.id && pl.coverUrl.isNullOrBlank()) pl.copy(coverUrl = cover) else pl
                })
            }
        }
        return
    }

    val tracks = when {
        // Newest first, keeping each track's latest play: [A,B,C,A] reverses to [A,C,B,A] and
        // dedupes to [A,C,B].
        pid == "recent" -> sessionRecent.reversed().distinctBy { it.id }
        pid == "local-liked" -> runCatching { likedStore.tracks() }.getOrDefault(emptyList())
        pid.startsWith("local-") -> runCatching { localPl.tracks(pid) }.getOrDefault(emptyList())
        else -> runCatching {
            // An unregistered source yields an empty list, shown as an empty playlist rather than
            // an error.
            registry.get(playlist.source)?.playlistTracks(pid, 0) ?: emptyList()
        }.getOrElse { e ->
            if (seq != playlistOpenSeq) return
            _playlistDetail.value = PlaylistDetailUiState(
                playlist = playlist,
                loading = false,
                error = e.message ?: "加载失败",
                requestSeq = seq,
            )
            return
        }
    }
    if (seq != playlistOpenSeq || !currentCoroutineContext().isActive) return
    val resolved = when {
        pid == "recent" -> Playlist("recent", "最近播放", tracks.firstOrNull()?.coverUrl, tracks.size)
        pid == "local-liked" -> runCatching { likedStore.toPlaylist() }.getOrDefault(playlist)
        // Falls back to the passed playlist when the local list no longer contains this id.
        pid.startsWith("local-") -> localPl.list().find { it.id == pid }?.toPlaylist() ?: playlist
        else -> playlist
    }
    val displayed = applyCover(resolved)
    if (seq != playlistOpenSeq) return
    val emptyHint = if (tracks.isEmpty()) {
        when (pid) {
            "local-liked" -> "还没有喜欢的歌，点 ♡ 加入"
            "recent" -> "听过的歌会出现在这里"
            else -> "歌单为空"
        }
    } else null
    // hasMore is false because these paths load the full list at once.
    _playlistDetail.value = PlaylistDetailUiState(
        playlist = displayed,
        tracks = tracks,
        loading = false,
        page = 1,
        hasMore = false,
        total = tracks.size,
        error = emptyHint,
        requestSeq = seq,
    )
}
