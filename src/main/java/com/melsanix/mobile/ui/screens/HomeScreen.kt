/*
 * Draws the home feed, either by handing everything to LiquidHomeScreen when the liquid theme is
 * on, or by building a classic LazyColumn whose sections depend on the selected chip. In the
 * classic form, a remembered chip index is the only local state; the chips item changes it, and
 * each later `if` reads it to decide which sections to emit. Recent tracks appear as one keyed row
 * per track under their section header. The remaining composables are small building blocks: a
 * round avatar, a pill-shaped chip, a section title row with optional actions, and a playlist
 * cover card.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.HomeUiState
import com.melsanix.mobile.ui.liquid.LiquidHomeScreen
import com.melsanix.mobile.ui.theme.isLiquidTheme

@Composable
fun HomeScreen(
    state: HomeUiState,
    onPlay: (Track, List<Track>) -> Unit,
    onPlayPlaylist: (Playlist) -> Unit,
    onCollect: (Track) -> Unit,
    onOpenLeaderboard: () -> Unit,
    onOpenAggregateSearch: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenRecent: () -> Unit,
    onOpenPlaylists: () -> Unit,
    onOpenBiliFavs: () -> Unit,
    onOpenPersonalFm: () -> Unit,
    onConnectSource: () -> Unit,
    onRefreshRecommend: () -> Unit,
    onPlayOrStartRecommend: () -> Unit,
    onClearRecent: () -> Unit,
    onRemoveRecent: (Track) -> Unit,
    onShowPlaylist: () -> Unit,
    onShowSearch: () -> Unit,
    onImportPlaylist: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The theme check picks a whole different screen instead of restyling this one.
    val liquid = isLiquidTheme()
    val recent = state.recent
    if (liquid) {
        // The liquid screen gets its recent-play actions as closures over `recent`. Play starts
        // the first track with the full list as queue. Shuffle plays the first track of a shuffled
        // list with that list as queue, e.g. [a,b,c] shuffled to [c,a,b] gives onPlay(c, [c,a,b]).
        // Both do nothing when `recent` is empty.
        LiquidHomeScreen(
            state, onPlay, onPlayPlaylist,
            onTrackMore = onCollect,
            onSeeAllRecent = onOpenRecent,
            onImportPlaylist = onImportPlaylist,
            onLoginClick = onConnectSource,
            onPlayRecent = { recent.firstOrNull()?.let { onPlay(it, recent) } },
            onShuffleRecent = { recent.shuffled().let { q -> q.firstOrNull()?.let { onPlay(it, q) } } },
            modifier = modifier,
        )
        // Everything below runs only without the liquid theme, so the `liquid` passed to the item
        // classes here is always false.
        return
    }
    // The index starts at 0, the first HomeChip entry, and lives only while this composable stays
    // in composition, since it uses `remember` rather than a saveable state.
    val chipState = remember { mutableIntStateOf(0) }
    val chip = HomeChip.entries[chipState.intValue]
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp)) {
        item { with(HomeScreenGreetingItem(liquid, state, onOpenSettings)) { Content() } }
        item { with(HomeScreenChipsItem(liquid, HomeChip.entries, chipState)) { Content() } }
        // Only the All chip shows the personal FM block.
        if (chip == HomeChip.All) {
            item {
                // 排行榜 and 全站搜索 load through the model, then open their screen.
                PersonalFmSection(
                    onOpenPersonalFm, onPlayOrStartRecommend, onRefreshRecommend,
                    { onOpenLeaderboard(); onShowPlaylist() }, { onOpenAggregateSearch(); onShowSearch() },
                )
            }
        }
        // Local playlists show under All and Library.
        if (chip == HomeChip.All || chip == HomeChip.Library) {
            item { PlaylistsSection(state, 128.dp, onPlayPlaylist, onOpenPlaylists) }
        }
        // The Bili section is emitted under every chip and is given the chip itself.
        item { BiliSection(state, state.playlists, chip, 128.dp, onPlayPlaylist, onConnectSource, onOpenBiliFavs) }
        if (chip == HomeChip.All || chip == HomeChip.Recent) {
            item { RecentSection(recent, onClearRecent, onOpenRecent) }
            // Each row is keyed by track id, so two recent entries with the same id would make
            // LazyColumn throw on duplicate keys. Every row reports a null content type.
            items(
                recent.size,
                HomeScreenKeyLookup({ (it as Track).id }, recent),
                HomeScreenContentTypeLookup(HomeScreenNullContentType, recent),
            ) { HomeScreenTrackItems(recent, onPlay, recent, onCollect, onRemoveRecent)(this, it) }
        }
        item { HomeScreenBottomSpacer(liquid)(this) }
    }
}

@Composable
internal fun HomeAvatar(avatarUrl: String?, onClick: () -> Unit) {
    // A 40 dp circle; with a null or blank URL it shows the person icon, otherwise the cropped
    // image, both labelled "我的".
    Box(
        Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarUrl.isNullOrBlank()) {
            Icon(Icons.Outlined.Person, "我的")
        } else {
            AsyncImage(avatarUrl, "我的", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
internal fun HomeChipPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Selection swaps the foreground and background colours. The border stays onBackground either
    // way, so an unselected pill is an outline and a selected one is filled.
    Text(
        label,
        color = if (selected) colors.background else colors.onBackground,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) colors.onBackground else colors.background)
            .border(1.dp, colors.onBackground, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

@Composable
internal fun HomeSection(
    title: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    extraLabel: String? = null,
    onExtra: (() -> Unit)? = null,
) {
    // The title takes all leftover width, which pushes the extra and action labels to the end,
    // extra first.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        // Each trailing label appears only when both its text and its callback are non-null.
        if (extraLabel != null && onExtra != null) {
            // Described with its section's title, so that 最近播放's 全部 is told apart from the chip 全部.
            Text(
                extraLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.semantics { contentDescription = title + extraLabel }.clickable(onClick = onExtra).padding(8.dp),
            )
        }
        // Unlike the extra label, the action gets no semantics override, so it is read by its own
        // text.
        if (actionLabel != null && onAction != null) {
            Text(
                actionLabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clickable(onClick = onAction).padding(8.dp),
            )
        }
    }
}

@Composable
internal fun CoverPlaylistCard(playlist: Playlist, coverSize: Dp, onClick: () -> Unit) {
    // The card is exactly coverSize wide, so a long title is cut to one ellipsized line under a
    // square cover, and the count reads like "12 首".
    Column(Modifier.width(coverSize).clickable(onClick = onClick)) {
        AsyncImage(
            playlist.coverUrl,
            playlist.title,
            Modifier.size(coverSize).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Text(playlist.title, Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        Text("${playlist.trackCount} 首", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
