/*
 * Shows a small music-note button that starts BGM identification, with a result panel above it.
 * The panel appears while identifying, when a title or tracks are present, or when an error
 * message is set. Inside the panel one body is chosen by priority: a progress row with a stop
 * button, then an error row with retry and dismiss, then an empty-result notice, then a scrollable
 * list built by bgmResultPanelItems. Every action is forwarded through a callback, and the
 * composable holds no state of its own, so hiding the panel depends on the caller changing these
 * inputs.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.BgmUiState

/**
 * AI 识别 BGM：小圆钮开始识别；识别中、有结果或出错时在圆钮上方展开结果面板
 */
@Composable
fun BgmFabAndPanel(
    state: BgmUiState,
    tracks: List<Track>,
    title: String,
    onOpen: () -> Unit,
    onPlayNow: (Track) -> Unit,
    onPlayNext: (Track) -> Unit,
    onCollect: (Track) -> Unit,
    onClose: () -> Unit,
    onSelect: (Track) -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) = Column(modifier, horizontalAlignment = Alignment.End) {
    val colors = MaterialTheme.colorScheme
    // Any one of the four conditions opens the panel. For example, with identifying false, an
    // empty title, no tracks and a null message, only the button below is drawn.
    if (state.identifying || title.isNotEmpty() || tracks.isNotEmpty() || state.message != null) {
        // The width is capped at 360 dp, and the bottom padding keeps the panel clear of the
        // button beneath it.
        Surface(Modifier.widthIn(max = 360.dp).padding(bottom = 8.dp), RoundedCornerShape(16.dp), tonalElevation = 6.dp, shadowElevation = 6.dp) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight lets the one-line title take only the space that is left, so the
                    // play button and close icon stay in the row.
                    Text(if (title.isEmpty()) "BGM 识别" else "识别到：$title", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, maxLines = 1)
                    // 直接播放最匹配的一首
                    if (tracks.isNotEmpty()) TextButton(onClick = { onSelect(tracks.first()) }) { Text("播放首个") }
                    // The icon itself is the click target, so the touch area is just its 20 dp.
                    Icon(Icons.Default.Close, "关闭", Modifier.size(20.dp).clickable(onClick = onClose))
                }
                if (state.modelName.isNotEmpty()) Text("模型：${state.modelName}", style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant)
                // The order sets the priority. Identifying hides any earlier message, and a
                // non-null message hides tracks even when some were found.
                when {
                    state.identifying -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("正在识别…", Modifier.weight(1f))
                        TextButton(onClick = onStop) { Text("停止") }
                    }
                    state.message != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(state.message, Modifier.weight(1f), color = colors.error)
                        TextButton(onClick = onRetry) { Text("重试") }
                        TextButton(onClick = onDismiss) { Text("知道了") }
                    }
                    // This branch is reached only when the panel was opened by a non-empty title
                    // and no tracks matched.
                    tracks.isEmpty() -> Text("B 站上没有找到对应的歌", Modifier.padding(vertical = 8.dp))
                    else -> LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        bgmResultPanelItems(tracks, onPlayNow, colors.outlineVariant, onPlayNext, onCollect)
                    }
                }
            }
        }
    }
    // The button is always drawn. Because the Column aligns its children to the end, the panel's
    // right edge lines up with it.
    SmallFloatingActionButton(onClick = onOpen) { Icon(Icons.Outlined.MusicNote, "AI 识别 BGM") }
}
