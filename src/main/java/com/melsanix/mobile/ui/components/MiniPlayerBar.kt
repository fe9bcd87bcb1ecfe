/*
 * Shows a compact player bar for the current track, built only from a PlaybackState and the
 * caller's callbacks, with no state of its own. Tapping the cover and text area calls onOpen, and
 * the four buttons call onPrevious, onToggle, onNext and onOpenQueue. A progress line runs along
 * the bottom once a duration is known.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melsanix.mobile.domain.PlaybackState

/** 迷你播放条：封面、标题与歌手（点开播放页）、上一首 / 播放暂停 / 下一首、播放队列，底部是进度。 */
@Composable
fun MiniPlayerBar(
    playback: PlaybackState,
    onToggle: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onOpen: () -> Unit,
    onOpenQueue: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no current track the composable emits nothing, so the bar disappears instead of showing
    // empty fields.
    val track = playback.current ?: return
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only this inner row is clickable, and it takes the leftover width with weight(1f),
            // so taps on the control buttons never reach onOpen.
            Row(Modifier.weight(1f).clickable(onClick = onOpen), verticalAlignment = Alignment.CenterVertically) {
                // A null coverUrl leaves the image empty. The 40dp square is cropped to fill and
                // clipped to rounded corners.
                AsyncImage(
                    model = track.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                )
                Spacer(Modifier.width(10.dp))
                // The text column takes the width left beside the cover, so long titles and
                // artists ellipsize on one line instead of pushing the layout.
                Column(Modifier.weight(1f)) {
                    Text(track.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // While loading, the second line reads 加载中… in place of the artist.
                    Text(
                        if (playback.isLoading) "加载中…" else track.artist,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            IconButton(onClick = onPrevious) { Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首") }
            IconButton(onClick = onToggle) {
                // The icon shows the action a tap will take: pause while playing, play otherwise.
                if (playback.isPlaying) Icon(Icons.Filled.Pause, contentDescription = "暂停")
                else Icon(Icons.Filled.PlayArrow, contentDescription = "播放")
            }
            IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, contentDescription = "下一首") }
            IconButton(onClick = onOpenQueue) { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "播放队列") }
        }
        // Skipped when durationMs is 0 or less, which also keeps the division below away from
        // zero.
        if (playback.durationMs > 0L) {
            // Progress is position over duration, clamped to 0..1. For example, 30000/60000 draws
            // 0.5, and a position past the end such as 90000/60000 draws 1.0.
            LinearProgressIndicator(
                progress = { (playback.positionMs.toFloat() / playback.durationMs).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
