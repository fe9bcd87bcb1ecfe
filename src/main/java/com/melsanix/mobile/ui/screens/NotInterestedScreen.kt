/*
 * Lists the tracks marked not interested under a back button and a count header. With no tracks,
 * one hint line replaces the rows. Each track row is keyed by its id and puts a single 撤销 button
 * in its menu, which hands that track to onUndo. The screen holds no state; whatever it shows
 * comes from `tracks`.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.TrackRow

/** The tracks marked not interested: tap plays one, "撤销" takes the mark back. */
@Composable
fun NotInterestedScreen(
    tracks: List<Track>,
    onBack: () -> Unit,
    onUndo: (Track) -> Unit,
    onPlayTrack: (Track) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                // The count in the header follows tracks.size, so an empty list reads "不感兴趣 · 0".
                Text("不感兴趣 · ${tracks.size}", style = MaterialTheme.typography.titleLarge)
            }
        }
        if (tracks.isEmpty()) {
            item { Text("还没有标记不感兴趣的歌", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Rows are keyed by id, so duplicate ids in `tracks` would make LazyColumn throw. A list
        // re-sorted between frames keeps each row's state with its track.
        items(tracks, key = { it.id }) { track ->
            TrackRow(track, onClick = { onPlayTrack(track) }, menuContent = { TextButton(onClick = { onUndo(track) }) { Text("撤销") } })
        }
    }
}
