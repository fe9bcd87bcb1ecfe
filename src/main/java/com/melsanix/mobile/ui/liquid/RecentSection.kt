/*
 * Adds the recent-tracks block to a lazy list: a 22dp gap, a section label, then a horizontal
 * LiquidMusicShelf filled by RecentTracksContent, which shows at most 12 cards.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.domain.Track

/**
 * 最近听过：以横向卡片架展示最近播放的前 12 首。
 */
internal class RecentSection(
    val browseRecent: List<Track>,
    val onPlayTrack: (Track) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(22.dp))
        LiquidSectionLabel("最近听过")
        LiquidMusicShelf {
            RecentTracksContent(browseRecent, onPlayTrack).Content()
        }
    }
}
