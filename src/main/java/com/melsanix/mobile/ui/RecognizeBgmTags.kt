package com.melsanix.mobile.ui

import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.data.recognizeBgm
import com.melsanix.mobile.domain.Track

// 识别当前视频在给定播放位置的 BGM 标签。
suspend fun AppViewModel.recognizeBgmTags(bvid: String, track: Track, positionMs: Long): List<BilibiliApi.BgmTag> =
    biliApi.recognizeBgm(bvid, track.cid)
