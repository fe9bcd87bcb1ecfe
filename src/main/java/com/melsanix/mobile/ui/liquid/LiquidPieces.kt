package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.HomeUiState
import com.melsanix.mobile.ui.theme.LiquidType
import com.melsanix.mobile.ui.theme.liquidTokens

@Composable
private fun LiquidCover(url: String?, size: Dp, modifier: Modifier = Modifier) {
    AsyncImage(
        url, null,
        modifier.size(size).clip(RoundedCornerShape(10.dp)).background(liquidTokens().accent.copy(alpha = 0.18f)),
        contentScale = ContentScale.Crop,
    )
}

@Composable
internal fun LiquidTrackRow(track: Track, onPlay: () -> Unit, onCollect: (() -> Unit)?, minHeight: Dp) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = minHeight).clickable(onClick = onPlay).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LiquidCover(track.coverUrl, 44.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(track.title, style = LiquidType.body, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, style = LiquidType.footnote, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
        if (onCollect != null) {
            Text("收藏", style = LiquidType.footnote, color = liquidTokens().accent, modifier = Modifier.clickable(onClick = onCollect).padding(8.dp))
        }
    }
}

@Composable
internal fun LiquidSectionLabel(text: String) {
    Text(text, style = LiquidType.title3, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.padding(bottom = 10.dp))
}

@Composable
internal fun LiquidMusicShelf(spacing: Dp = 12.dp, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(spacing), content = content)
}

@Composable
internal fun LiquidShelfCard(title: String, subtitle: String, coverUrl: String?, onClick: () -> Unit) {
    Column(Modifier.width(120.dp).clickable(onClick = onClick)) {
        LiquidCover(coverUrl, 120.dp)
        Text(title, style = LiquidType.subhead, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        Text(subtitle, style = LiquidType.caption, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}

// The pieces of LiquidHomeScreen, one per list item.

@Composable
internal fun liquidHeader(state: HomeUiState, onSurface: Color, mutedOnSurface: Color) {
    Text(state.greeting, style = LiquidType.largeTitle, color = onSurface)
    Text(
        if (state.biliLoggedIn) "B站已连接" else "未登录 B站",
        style = LiquidType.subhead, color = mutedOnSurface, modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
    )
}

@Composable
internal fun recentSection(recent: List<Track>, onPlayRecent: () -> Unit, onShuffleRecent: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), Arrangement.spacedBy(12.dp)) {
        for ((label, action) in listOf("播放" to onPlayRecent, "随机播放" to onShuffleRecent)) {
            Text(
                label, style = LiquidType.headline, color = liquidTokens().accent,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .background(liquidTokens().accent.copy(alpha = 0.14f))
                    .clickable(enabled = recent.isNotEmpty(), onClick = action).padding(vertical = 12.dp, horizontal = 16.dp),
            )
        }
    }
}

@Composable
internal fun recentHeader(onSurface: Color, onSeeAllRecent: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("最近播放", style = LiquidType.title3, color = onSurface, modifier = Modifier.weight(1f))
        Text("全部", style = LiquidType.subhead, color = liquidTokens().accent, modifier = Modifier.clickable(onClick = onSeeAllRecent).padding(8.dp))
    }
}

@Composable
internal fun trackRow(track: Track, queue: List<Track>, onPlay: (Track, List<Track>) -> Unit) {
    LiquidTrackRow(track, { onPlay(track, queue) }, null, 56.dp)
}

@Composable
internal fun recentSectionEnd() {
    Spacer(Modifier.height(24.dp))
}

@Composable
internal fun playlistRow(playlist: Playlist, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        LiquidCover(playlist.coverUrl, 56.dp)
        Column(Modifier.padding(start = 16.dp)) {
            Text(playlist.title, style = LiquidType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${playlist.trackCount} 首", style = LiquidType.footnote, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun contentDivider(modifier: Modifier) {
    HorizontalDivider(modifier, thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}

@Composable
internal fun localPlaylistsHeader(onSurface: Color) {
    Text("我的歌单", style = LiquidType.title3, color = onSurface, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
internal fun importedPlaylistsHeader(onSurface: Color, onImportPlaylist: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("B站收藏", style = LiquidType.title3, color = onSurface, modifier = Modifier.weight(1f))
        Text("导入", style = LiquidType.subhead, color = liquidTokens().accent, modifier = Modifier.clickable(onClick = onImportPlaylist).padding(8.dp))
    }
}

@Composable
internal fun loginPrompt(onLoginClick: () -> Unit) {
    Text(
        "登录 B站，收藏夹会出现在这里", style = LiquidType.body, color = liquidTokens().accent,
        modifier = Modifier.padding(top = 24.dp).clickable(onClick = onLoginClick).padding(vertical = 12.dp),
    )
}
