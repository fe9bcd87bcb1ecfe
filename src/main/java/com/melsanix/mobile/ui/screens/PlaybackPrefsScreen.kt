/*
 * Builds two settings screens from state held by the caller. One is a preferences list in which
 * each option row reports its value through a callback; the other is a cache manager that groups
 * cached tracks by calendar day. Neither screen keeps state of its own, so a choice shows as
 * selected only after the caller updates PlayerSettings or CacheManagerUiState and recomposes.
 * Small helpers provide a back header, an indented titled section and a readable byte size.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.AudioQuality
import com.melsanix.mobile.data.PlayerSettings
import com.melsanix.mobile.data.ReplayGainMode
import com.melsanix.mobile.data.TrackCacheStore
import com.melsanix.mobile.ui.CacheManagerUiState
import com.melsanix.mobile.ui.components.LineFrame
import com.melsanix.mobile.ui.components.SectionTitle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A back arrow and a title, the top of the pushed screens. */
@Composable
internal fun BackHeader(title: String, onBack: () -> Unit) {
    // Both screens here use this header at the top. The arrow only calls onBack, so leaving the
    // screen is up to the caller.
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Each option list is rebuilt from its enum's entries, so adding an AudioQuality or ReplayGainMode
 * value adds a row without any change here.
 */
@Composable
fun PlaybackPrefsScreen(
    settings: PlayerSettings,
    cacheSizeLabel: String,
    onBack: () -> Unit,
    onStreamQuality: (AudioQuality) -> Unit,
    onDownloadQuality: (AudioQuality) -> Unit,
    onGaplessEnabled: (Boolean) -> Unit,
    onReplayGainMode: (ReplayGainMode) -> Unit,
    onClearCache: () -> Unit,
    onOpenCacheManager: () -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { BackHeader("播放偏好", onBack) }
        // A quality row is marked when it equals settings.quality. The click lambda calls back
        // with that entry without checking whether it is already chosen.
        item { PrefsSection("在线播放音质") { AudioQuality.entries.forEach { SelectRow(it.label, "", settings.quality == it) { onStreamQuality(it) } } } }
        // Download quality is a separate setting, compared against settings.downloadQuality, so
        // streaming and downloading can use different levels.
        item { PrefsSection("下载音质") { AudioQuality.entries.forEach { SelectRow(it.label, "", settings.downloadQuality == it) { onDownloadQuality(it) } } } }
        item {
            PrefsSection("无缝播放") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("歌曲之间不留空白", Modifier.weight(1f))
                    Switch(settings.gaplessEnabled, onGaplessEnabled)
                }
            }
        }
        item { PrefsSection("音量均衡") { ReplayGainMode.entries.forEach { SelectRow(it.label, "", settings.replayGainMode == it) { onReplayGainMode(it) } } } }
        item {
            PrefsSection("缓存") {
                LineFrame(Modifier.fillMaxWidth(), 0.dp) {
                    Column {
                        // The caller formats cacheSizeLabel; formatBytes below is used only by the
                        // cache manager.
                        MeNavRow(Icons.Outlined.Storage, "缓存管理", "已用 $cacheSizeLabel", onOpenCacheManager)
                        MeNavRow(Icons.Outlined.Delete, "清除缓存", "下载与在线缓存", onClearCache)
                    }
                }
            }
        }
    }
}

/**
 * Pads its content 16 dp on each side, so callers pass rows without padding. The title and the
 * content sit 8 dp apart.
 */
@Composable
private fun PrefsSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        content()
    }
}

/** The cached tracks grouped by the day they were cached, newest first. */
@Composable
fun CacheManagerScreen(
    state: CacheManagerUiState,
    onBack: () -> Unit,
    onDeleteTrack: (String) -> Unit,
    onClearDownloads: () -> Unit,
    onClearStream: () -> Unit,
    onClearAll: () -> Unit,
    onPlayTrack: (TrackCacheStore.CachedTrack) -> Unit,
) {
    // The formatter uses the device locale and the default time zone, so the day a track falls
    // under follows the phone's clock. The formatter is created again on each recomposition.
    val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    // groupBy keeps the order in which days first appear in state.tracks, and tracks within a day
    // keep their relative order. The order of the list therefore comes entirely from the caller.
    val byDay = state.tracks.groupBy { day.format(Date(it.cachedAtMs)) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { BackHeader("缓存管理", onBack) }
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("下载 ${formatBytes(state.offlineBytes)} · 在线缓存 ${formatBytes(state.streamBytes)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LineFrame(Modifier, 8.dp, onClearDownloads) { Text("清除下载") }
                    LineFrame(Modifier, 8.dp, onClearStream) { Text("清除在线缓存") }
                    LineFrame(Modifier, 8.dp, onClearAll) { Text("全部清除") }
                }
            }
        }
        // The header and buttons stay above this message, so the byte totals and clear actions
        // remain available with no tracks.
        if (state.tracks.isEmpty()) {
            item { Text("还没有缓存的歌曲", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        byDay.forEach { (date, tracks) ->
            item(key = date) { Text(date, Modifier.padding(start = 16.dp, top = 8.dp), style = MaterialTheme.typography.labelLarge) }
            // Compose requires every key in one LazyColumn to be distinct, so a track id must not
            // occur twice in state.tracks. Keyed rows also keep their place when a deletion
            // removes an earlier row.
            items(tracks, key = { it.track.id }) { cached ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPlayTrack(cached) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(cached.track.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            "${cached.track.artist} · ${formatBytes(cached.sizeBytes)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    }
                    // Deletes by id only; the row goes away once the caller drops that track from
                    // state.tracks.
                    IconButton(onClick = { onDeleteTrack(cached.track.id) }) { Icon(Icons.Outlined.Delete, "删除") }
                }
            }
        }
    }
}

/** 1536 → "1.5KB"; below 1 KB in bytes. */
private fun formatBytes(bytes: Long): String = when {
    // The thresholds are 1024-based: 1023 gives "1023B", 1024 gives "1.0KB" and 5,242,880 gives
    // "5.0MB". Formatting uses the default locale, so the decimal mark may be a comma.
    bytes < 1024 -> "${bytes}B"
    bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
    // From 1 GiB upward two decimals are shown, for example 1,610,612,736 gives "1.50GB".
    bytes < 1024L * 1024 * 1024 -> "%.1fMB".format(bytes / 1024.0 / 1024)
    else -> "%.2fGB".format(bytes / 1024.0 / 1024 / 1024)
}
