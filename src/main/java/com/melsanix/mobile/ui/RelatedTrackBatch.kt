package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.relatedTracks
import com.melsanix.mobile.domain.Track

// 取 track 的 bvid（缺失时从 id 解析），拉取相关视频；无 bvid 时返回空列表。
internal suspend fun AppViewModel.relatedTrackBatch(track: Track): List<Track> =
    track.bvid.ifBlank { BilibiliApi.parseBvid(track.id).orEmpty() }
        .takeIf { it.isNotBlank() }
        ?.let { bvid -> biliApi.relatedTracks(bvid, 24) }
        ?: emptyList()
