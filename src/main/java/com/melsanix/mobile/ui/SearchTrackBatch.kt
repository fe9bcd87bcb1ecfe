package com.melsanix.mobile.ui

import com.melsanix.mobile.data.searchMusic
import com.melsanix.mobile.domain.Track

// 按轮次在第 1–5 页之间轮换搜索。
internal suspend fun AppViewModel.searchTrackBatch(keyword: String, round: Int): List<Track> =
    biliApi.searchMusic(keyword, 24, round.mod(5) + 1)
