/*
 * Opens an uploader's space page. It gets a numeric mid from the argument or the track's owner;
 * failing that, it looks the owner up from the track and then searches by author name. It then
 * loads the profile, the first page of up to 40 videos and the seasons into _upSpace. A loading
 * state is set before fetching, so repeat calls for the same mid return early. Each failed fetch
 * falls back to an empty value instead of aborting.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.resolveOwnerMid
import com.melsanix.mobile.data.upProfile
import com.melsanix.mobile.data.upSeasons
import com.melsanix.mobile.domain.Track

suspend fun AppViewModel.openUpSpace(mid: String, name: String, track: Track?) {
        // Keeps digits only, so "UID:123" becomes "123".
        var id = mid.filter { it.isDigit() }
        if (id.isBlank()) id = track?.ownerMid?.filter { it.isDigit() }.orEmpty()
        // The page opens at the uploader's works, not at a season left open before (system back keeps it).
        backToUpCollections()
        if (id.isNotBlank() && _upSpace.value.mid == id && (_upSpace.value.isLoading || _upSpace.value.profile != null)) {
            return
        }
        var authorName = name.ifBlank { track?.artist.orEmpty() }
        val byTrack = runCatching {
            if (id.isBlank() && track != null) biliApi.resolveOwnerMid(track) else null
        }.getOrNull()
        if (byTrack != null) {
            id = byTrack.first
            if (byTrack.second.isNotBlank()) authorName = byTrack.second
        }
        // Fall back to searching by the author's name when no mid is known
        if (id.isBlank() && authorName.isNotBlank()) {
            id = runCatching {
                val hits = biliApi.search(authorName, 8)
                // Prefers a hit whose artist matches the name ignoring case, else the first hit
                // when searching the name's first 20 characters.
                hits.firstOrNull { it.artist.equals(authorName, ignoreCase = true) }?.ownerMid.orEmpty().ifBlank {
                    biliApi.search(authorName.take(20), 5).firstOrNull()?.ownerMid.orEmpty()
                }
            }.getOrDefault("")
        }
        if (id.isBlank()) {
            _toast.value = "无法打开主页：缺少 UP mid"
            return
        }
        // Checked again because the id may only now be known from the lookup or search.
        if (_upSpace.value.mid == id && _upSpace.value.isLoading) return
        _upSpace.value = UpSpaceUiState(mid = id, isLoading = true)
        val profile = runCatching { biliApi.upProfile(id) }.getOrNull()
        val displayName = profile?.name?.takeIf { it.isNotBlank() } ?: authorName.ifBlank { "UP主" }
        val apiPage = runCatching { biliApi.upVideos(id, 1, 40) }.getOrNull()
            ?: BilibiliApi.UpVideosPage(emptyList(), false, 1)
        val seasons = runCatching { biliApi.upSeasons(id, 1, 20) }.getOrDefault(emptyList())
        val tracks = apiPage.tracks.map { it.copy(artist = it.artist.ifBlank { displayName }, ownerMid = id) }
        // Never below the loaded count: total 0 with 40 tracks gives 40.
        val archiveTotal = apiPage.total.coerceAtLeast(tracks.size)
        val profileCounted = (profile ?: BilibiliApi.UpProfile(id, displayName)).let { p ->
            if (p.archiveCount <= 0 && archiveTotal > 0) {
                p.copy(archiveCount = archiveTotal)
            } else p
        }
        // Paging stops when the first page came back empty, even if the API reports more.
        val portalHasMore = apiPage.hasMore && tracks.isNotEmpty()
        _upSpace.value = UpSpaceUiState(
            mid = id,
            profile = profileCounted,
            videos = tracks,
            seasons = seasons,
            isLoading = false,
            page = 1,
            hasMore = portalHasMore,
            total = archiveTotal,
            error = if (tracks.isEmpty() && seasons.isEmpty()) {
                "暂无投稿（可稍后再试，或从搜索点进该 UP 的视频）"
            } else null,
        )
    }
