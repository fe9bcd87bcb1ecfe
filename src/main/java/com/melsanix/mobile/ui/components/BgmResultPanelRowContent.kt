/*
 * Draws one result row's action strip: three 28dp icons in a vertically centred Row. Each icon is
 * wired to a callback that receives the track held by this instance. Nothing is remembered here,
 * so each recomposition rebuilds the icons from the fields.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track

/** 单条结果行的操作图标区（立即播放 / 下一首 / 收藏）。 */
internal class BgmResultPanelRowContent(
    private val onPlayNow: (Track) -> Unit,
    private val track: Track,
    private val onPlayNext: (Track) -> Unit,
    private val onCollect: (Track) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // In every modifier chain, clickable comes before padding, so the whole 28dp box is the
        // tap target while the 2dp padding only insets the drawn icon.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 立即播放 ▶
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "播放",
                modifier = Modifier
                    .size(28.dp)
                    .clickable { onPlayNow(track) }
                    .padding(2.dp),
            )
            // 下一首 ⏭
            Icon(
                imageVector = Icons.Default.SkipNext,
                contentDescription = "下一首",
                modifier = Modifier
                    .size(28.dp)
                    .clickable { onPlayNext(track) }
                    .padding(2.dp),
            )
            // 收藏
            Icon(
                imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
                contentDescription = "收藏",
                modifier = Modifier
                    .size(28.dp)
                    .clickable { onCollect(track) }
                    .padding(2.dp),
            )
        }
    }
}
