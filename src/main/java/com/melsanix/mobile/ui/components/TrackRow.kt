package com.melsanix.mobile.ui.components

// TODO([screens A]) stub: TrackRow belongs to [screens A]; this minimal form lets the AI chat build until theirs lands.

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track

@Composable
fun TrackRow(
    track: Track,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onCollect: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
    menuContent: (@Composable () -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(track.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
            Text(track.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        if (onCollect != null) TextButton(onClick = onCollect) { Text("收藏") }
        if (onRemove != null) TextButton(onClick = onRemove) { Text("移除") }
        menuContent?.invoke()
    }
}

// TODO([screens A]) stub: the shared TrackRow is [screens A]'s; this covers only the (track, onPlay, onAdd) shape.
@Composable
fun TrackRow(track: Track, onPlay: () -> Unit, onAdd: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(track.title)
            Text(track.artist)
        }
        TextButton(onClick = onAdd) { Text("+") }
    }
}
