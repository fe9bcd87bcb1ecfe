/*
 * Draws the library tab, either through LiquidLibraryScreenBody or as a classic LazyColumn whose
 * items come from libraryScreenItems, followed by the 新建歌单 sheet. The name text and the sheet's
 * visibility are two states remembered in LibraryScreen and handed both to the list pieces and to
 * CreatePlaylistSheet, so the list and the sheet work on the same values. The list runs in a fixed
 * order: header, hubs, up to five recent tracks, local playlists or an empty card, then the Bili
 * favourites or a login card. HubCell, EmptyCreateCard and PlaylistRow are standalone cells and
 * rows styled on surfaceVariant.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState
import com.melsanix.mobile.ui.components.CoverArt
import com.melsanix.mobile.ui.components.SheetFrame
import com.melsanix.mobile.ui.components.TrackRow
import com.melsanix.mobile.ui.liquid.LiquidLibraryScreenBody
import com.melsanix.mobile.ui.theme.isLiquidTheme

@Composable
fun LibraryScreen(
    state: LibraryUiState,
    onOpenPlaylist: (Playlist) -> Unit,
    onOpenRecent: () -> Unit,
    onOpenBiliFavs: () -> Unit,
    onOpenCacheManager: () -> Unit,
    onCreatePlaylist: (String) -> Unit,
    onPlayAndOpen: (Track, List<Track>) -> Unit,
    onCollect: (Track) -> Unit,
    onRemoveRecent: (String) -> Unit,
    onRequestLogin: () -> Unit,
    onImportPlaylist: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The liquid body receives no play, collect or remove-recent callbacks and passes null for
    // three of its slots, so those three actions reach only the classic list.
    if (isLiquidTheme()) {
        LiquidLibraryScreenBody(
            state, onOpenPlaylist, onImportPlaylist, onOpenRecent, onOpenCacheManager, null, null, null,
            onCreatePlaylist, onRequestLogin, onOpenBiliFavs, modifier,
        )
        return
    }
    // Both states are held here, above the list, because the sheet drawn after the LazyColumn must
    // see the same name and visibility that the list pieces change.
    val createName = remember { mutableStateOf("") }
    val showCreate = remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = LibraryPadding) {
        libraryScreenItems(
            locals = state.localPlaylists, state = state, bili = state.biliPlaylists, recent = state.recent,
            liked = state.liked, onOpenPlaylist = onOpenPlaylist, onOpenBiliList = onOpenBiliFavs,
            onOpenRecent = onOpenRecent, onPlayRecentTrack = onPlayAndOpen, onCollectTrack = onCollect,
            onRemoveRecent = onRemoveRecent, onImportPlaylist = onImportPlaylist, onLoginBili = onRequestLogin,
            onOpenCache = onOpenCacheManager, createName = createName, showCreate = showCreate, receiver = this,
        )
    }
    CreatePlaylistSheet(createName, showCreate, onCreatePlaylist)
}

/**
 * A 20 dp side and 16 dp vertical padding, internal so that other library layouts can share it.
 */
internal val LibraryPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)

/**
 * The Classic library list (the content that LibraryScreenListContent hands on). onCreate, onOpenLiked,
 * onOpenLocals, renameState and deleteState are recorded by that class, but no piece of this list reads
 * them: the pieces create through createName/showCreate, open liked through onOpenPlaylist, and the
 * library's caller has no rename or delete.
 */
internal fun libraryScreenItems(
    locals: List<Playlist>,
    state: LibraryUiState,
    bili: List<Playlist>,
    recent: List<Track>,
    liked: Playlist?,
    onOpenPlaylist: (Playlist) -> Unit,
    onOpenBiliList: () -> Unit,
    onOpenRecent: () -> Unit,
    onPlayRecentTrack: (Track, List<Track>) -> Unit,
    onCollectTrack: (Track) -> Unit,
    onRemoveRecent: (String) -> Unit,
    onImportPlaylist: () -> Unit,
    onLoginBili: () -> Unit,
    onOpenCache: () -> Unit,
    createName: MutableState<String>,
    showCreate: MutableState<Boolean>,
    receiver: LazyListScope,
    onCreate: (() -> Unit)? = null,
    onOpenLiked: (() -> Unit)? = null,
    onOpenLocals: (() -> Unit)? = null,
    renameState: MutableState<Playlist?>? = null,
    deleteState: MutableState<Playlist?>? = null,
) = with(receiver) {
    // Each `item` builds its piece class and invokes it with the LazyItemScope, except the hubs
    // item, whose class is only constructed here.
    item { LibraryHeaderItem(liked, locals, bili, recent)(this) }
    item { LibraryHubsItem(liked, onOpenPlaylist, recent, onOpenRecent, state, bili, onLoginBili, onOpenBiliList, onOpenCache) }
    item { LibraryRecentSectionItem(recent, onOpenRecent)(this) }
    // Only the first five recent tracks get rows, but a tap passes the whole recent list as the
    // queue: with eight recent tracks, tapping the third row plays it with all eight queued.
    items(recent.take(5)) { t ->
        TrackRow(
            track = t,
            onClick = LibraryTrackPlayClick(onPlayRecentTrack, t, recent),
            onCollect = LibraryTrackCollectClick(onCollectTrack, t),
            onRemove = LibraryTrackRemoveClick(onRemoveRecent, t),
        )
    }
    // This 20 dp gap follows the recent rows even when there are none.
    item { Spacer(Modifier.size(20.dp)) }
    item { MyPlaylistsSectionItem(onImportPlaylist, createName, showCreate)(this) }
    // With no local playlists, a single empty item stands in and also receives the create state.
    // Otherwise there is one row per playlist, and the trailing spacer is added only in this
    // branch.
    if (locals.isEmpty()) {
        item { EmptyPlaylistsItem(createName, showCreate)(this) }
    } else {
        items(locals.size) { LibraryPlaylistItem(locals, onOpenPlaylist)(this, it) }
        item { Spacer(Modifier.size(20.dp)) }
    }
    item { BiliFavoritesSectionItem(bili, onOpenBiliList)(this) }
    // Logged out, the login card replaces every Bili row. Logged in, up to four playlists are
    // shown, and a more item appears only past four: six gives four rows plus more, four gives
    // four rows, and zero leaves just the section header.
    if (!state.biliLoggedIn) {
        item { LoginBiliCardItem(onLoginBili)(this) }
    } else {
        val shown = bili.take(4)
        items(shown.size) { PlaylistItemContent(shown, onOpenPlaylist)(this, it) }
        if (bili.size > shown.size) item { LibraryBiliMoreItem(bili, onOpenBiliList)(this) }
    }
}

/** The 新建歌单 sheet of both library forms: a name field, 取消 and create. */
@Composable
internal fun CreatePlaylistSheet(createName: MutableState<String>, showCreate: MutableState<Boolean>, onCreatePlaylist: (String) -> Unit) {
    // While hidden, the sheet composes nothing, so the FocusRequester and the focus effect are
    // created anew on each opening.
    if (!showCreate.value) return
    val focus = remember { FocusRequester() }
    // Dismissing, like 取消, only hides the sheet; neither clears createName, so typed text is still
    // there on the next opening.
    SheetFrame({ showCreate.value = false }) {
        Text("新建歌单", style = MaterialTheme.typography.titleMedium)
        // A single-line field bound to createName; the decoration box also reads createName, so
        // the placeholder can react to the current text.
        BasicTextField(
            createName.value,
            { createName.value = it },
            Modifier.fillMaxWidth().padding(vertical = 16.dp).focusRequester(focus),
            textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface),
            singleLine = true,
            decorationBox = { inner -> CreateNamePlaceholder(createName)(inner) },
        )
        Row(Modifier.align(Alignment.End)) {
            TextButton(onClick = { showCreate.value = false }) { Text("取消") }
            // The create action is a separate class given the callback and both states.
            CreatePlaylistButton(onCreatePlaylist, createName, showCreate)()
        }
    }
    // Keyed on Unit, this runs once per opening, after the field and its focusRequester are
    // composed, and moves focus into the name field.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

@Composable
internal fun HubCell(title: String, value: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier comes first, so any size or weight it sets applies before the rounded
    // clip and background.
    Row(
        modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(value, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
internal fun EmptyCreateCard(
    title: String,
    action: String,
    onClick: () -> Unit,
    icon: ImageVector = Icons.Filled.Add,
    cta: String = "新建",
) {
    // The subtitle line is skipped when `action` is blank, and the trailing call to action
    // defaults to "新建" with an Add icon.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (action.isNotBlank()) Text(action, style = MaterialTheme.typography.bodySmall)
        }
        Text(cta, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun PlaylistRow(playlist: Playlist, onClick: () -> Unit) {
    // A 48 dp cover beside the title, limited to one line, and the track count.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoverArt(coverUrl = playlist.coverUrl, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(playlist.title, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            Text("${playlist.trackCount} 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
