package com.melsanix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Track

/** One part (分 P) of the current video; [current] marks the one playing. */
data class PlaySourceItem(val track: Track, val label: String, val current: Boolean = false)

/** The parts of the current video; tapping one plays it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaySourceSheet(
    currentLabel: String?,
    sources: List<PlaySourceItem>,
    onDismiss: () -> Unit,
    onSelect: (PlaySourceItem) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text("选集 · ${sources.size} P", style = MaterialTheme.typography.titleMedium)
            if (!currentLabel.isNullOrBlank()) {
                Text(currentLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (sources.isEmpty()) Text("加载中…", Modifier.padding(vertical = 16.dp))
            LazyColumn {
                items(sources, key = { it.track.id }) { item ->
                    Text(
                        item.label,
                        Modifier.fillMaxWidth().clickable { onSelect(item) }.padding(vertical = 12.dp),
                        color = if (item.current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (item.current) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
