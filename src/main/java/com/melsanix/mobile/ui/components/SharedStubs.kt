package com.melsanix.mobile.ui.components

// TODO([screens A]) stub: SectionTitle, TrackRow, CoverArt and LineButton belong to [screens A];
// these minimal forms only let [screens C]'s screens build and run until theirs land.

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melsanix.mobile.domain.Track

@Composable
fun SectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        (action ?: extra)?.invoke()
    }
}

@Composable
fun TrackRow(
    track: Track,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onCollect: (() -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(track.title, maxLines = 1)
            Text(track.artist, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
        if (onCollect != null) TextButton(onClick = onCollect) { Text("收藏") }
        if (onRemove != null) TextButton(onClick = onRemove) { Text("移除") }
    }
}

@Composable
fun CoverArt(coverUrl: String?, modifier: Modifier = Modifier, size: Dp, shape: Shape? = null) {
    Box(modifier.size(size).clip(shape ?: RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
        if (!coverUrl.isNullOrBlank()) AsyncImage(coverUrl, null, Modifier.size(size))
    }
}

@Composable
fun LineButton(sym: String, onClick: () -> Unit, modifier: Modifier = Modifier, filled: Boolean = false, enabled: Boolean = true) {
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(sym) }
}
