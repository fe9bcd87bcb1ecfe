/*
 * Builds the collect sheet: a two-tab panel over a dimming scrim that adds a track to a local
 * playlist or a Bilibili favourite folder, and adds its whole series when seriesCount is above 1.
 * Tab choice, folder selection, login and sync status are all owned by the caller and passed in.
 * The only local state is the text of the create row, which is reset whenever the tab changes.
 * SheetFrame supplies the scrim, back handling and bottom panel, and ImportPlaylistSheet uses it
 * too. CreateRow pairs a text field with a create button that stays disabled for blank input.
 */
package com.melsanix.mobile.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.BiliFavOption
import com.melsanix.mobile.ui.CollectTab
import com.melsanix.mobile.ui.liquid.LocalLiquidChromeBottom

/** Collects a track (or its whole series) into a local playlist or a Bilibili favourite folder. */
@Composable
fun CollectSheet(
    track: Track,
    playlists: List<Playlist>,
    tab: CollectTab,
    onTab: (CollectTab) -> Unit,
    onDismiss: () -> Unit,
    onAddTo: (String) -> Unit,
    onCreatePlaylist: (String) -> Unit,
    onAddSeriesTo: (String) -> Unit,
    onCreateBiliFolder: (String) -> Unit,
    biliLoggedIn: Boolean,
    biliFolders: List<BiliFavOption>,
    selectedBiliFolderId: String?,
    biliSyncing: Boolean,
    onSelectBiliFolder: (String) -> Unit,
    onSyncToBili: () -> Unit,
    onRefreshBiliFolders: () -> Unit,
    onLoginBili: () -> Unit,
    onSyncSeriesToBili: () -> Unit,
    seriesCount: Int,
) {
    // Everything below becomes the content of SheetFrame's padded Column.
    SheetFrame(onDismiss) {
        Text("收藏「${track.title}」", style = MaterialTheme.typography.titleMedium, maxLines = 1)
        Row {
            // The active tab's button is disabled, which marks it as selected and stops a
            // redundant onTab call.
            TextButton(onClick = { onTab(CollectTab.Local) }, enabled = tab != CollectTab.Local) { Text("本地歌单") }
            TextButton(onClick = { onTab(CollectTab.Bili) }, enabled = tab != CollectTab.Bili) { Text("B 站收藏夹") }
        }
        // Keyed on tab, so switching tabs clears a half-typed name and a playlist name never
        // carries over as a folder name.
        var name by remember(tab) { mutableStateOf("") }
        if (tab == CollectTab.Local) {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Rows are addressed by index with no key, so they are tracked by position.
                items(playlists.size) { i ->
                    val pl = playlists[i]
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${pl.title} · ${pl.trackCount} 首", Modifier.weight(1f), maxLines = 1)
                        TextButton(onClick = LocalCollectPageAddTo(onAddTo, pl)) { Text("加入") }
                        // The series button appears only when seriesCount exceeds 1. A single
                        // track, with a count of 1, hides it.
                        if (seriesCount > 1) TextButton(onClick = LocalCollectPageAddSeriesTo(onAddSeriesTo, pl)) { Text("整个合集") }
                    }
                }
            }
            // The create callback reads the current name, and name is not cleared after creating.
            CreateRow(name, { name = it }, "新歌单名称", "新建并加入") { onCreatePlaylist(name) }
        } else if (!biliLoggedIn) {
            // Without a Bilibili login this tab shows only the prompt and the login button.
            Text("请先登录 B 站", Modifier.padding(vertical = 12.dp))
            TextButton(onClick = onLoginBili) { Text("去登录") }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("选择收藏夹", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
                TextButton(onClick = onRefreshBiliFolders) { Text("刷新") }
            }
            // The row content is built once from the folder list and the current selection, then
            // invoked for each index with the item scope.
            val row = BiliCollectPageItemContent(biliFolders, onSelectBiliFolder, selectedBiliFolderId)
            LazyColumn(Modifier.heightIn(max = 280.dp)) {
                items(biliFolders.size, contentType = BiliCollectPageItemContentType(BiliCollectPageItemNullContentType, biliFolders)) { row(this, it) }
            }
            CreateRow(name, { name = it }, "新收藏夹名称", "新建收藏夹并收藏") { onCreateBiliFolder(name) }
            Row {
                // Enabled only when no sync is running and a folder is selected. A null
                // selectedBiliFolderId keeps it disabled.
                TextButton(onClick = onSyncToBili, enabled = !biliSyncing && selectedBiliFolderId != null) {
                    Text(if (biliSyncing) "收藏中…" else "收藏到所选收藏夹")
                }
                if (seriesCount > 1) {
                    // The series button shares the same enabling rule and shows the series size in
                    // its label.
                    TextButton(onClick = onSyncSeriesToBili, enabled = !biliSyncing && selectedBiliFolderId != null) { Text("整个合集（$seriesCount）") }
                }
            }
        }
    }
}

@Composable
private fun CreateRow(value: String, onValue: (String) -> Unit, hint: String, label: String, onCreate: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(value, onValue, Modifier.weight(1f), placeholder = { Text(hint) }, singleLine = true)
        TextButton(onClick = onCreate, enabled = value.isNotBlank()) { Text(label) }
    }
}

/** A bottom sheet drawn over the screen: a scrim that closes it on tap or back, and the panel. */
@Composable
internal fun SheetFrame(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While the sheet is composed, the system back action dismisses it.
    BackHandler(onBack = onDismiss)
    // The scrim dims the screen with 40 percent black and closes the sheet on any tap outside the
    // panel. The panel's own empty clickable, which has no indication, swallows taps so they never
    // reach the scrim.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onDismiss)) {
        // In the Canvas theme a sheet drawn by a screen stays above the floating tab bar (0 dp elsewhere).
        Surface(
            Modifier.align(Alignment.BottomCenter).padding(bottom = LocalLiquidChromeBottom.current).fillMaxWidth()
                .clickable(remember { MutableInteractionSource() }, null) {},
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        ) {
            // All content sits in one Column with 20 dp padding.
            Column(Modifier.padding(20.dp), content = content)
        }
    }
}
