package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.melsanix.mobile.domain.Playlist

/** The user's Bilibili favourite folders. */
@Composable
fun BiliFavListScreen(
    playlists: List<Playlist>,
    onBack: () -> Unit,
    onOpen: (Playlist) -> Unit,
    onCleanInvalid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text("B站收藏", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                if (playlists.isNotEmpty()) TextButton(onClick = onCleanInvalid) { Text("清理全部失效") }
            }
        }
        if (playlists.isEmpty()) {
            item { Text("还没有收藏夹", Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(playlists, key = { it.id }) { pl ->
            Row(Modifier.padding(horizontal = 20.dp)) { PlaylistRow(pl) { onOpen(pl) } }
        }
    }
}
