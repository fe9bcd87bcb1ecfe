/*
 * Draws the top of the library screen: a header row with a large title and two text actions, then
 * a shelf of four pin tiles. Each tile's subtitle is worked out from the stored playlists, tracks
 * and LibraryUiState. Taps change no data here; they call the stored callbacks or write the two
 * MutableState values passed in.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState
import com.melsanix.mobile.ui.theme.LiquidTokens
import com.melsanix.mobile.ui.theme.LiquidType

internal class LiquidLibraryScreenItem(
    private val onImportPlaylist: () -> Unit,
    private val tokens: LiquidTokens,
    private val createNameState: MutableState<String>,
    private val showCreateState: MutableState<Boolean>,
    private val liked: Playlist?,
    private val onOpenPlaylist: (Playlist) -> Unit,
    private val recent: List<Track>,
    private val onOpenRecent: () -> Unit,
    private val state: LibraryUiState,
    private val bili: List<Playlist>,
    private val onLoginBili: () -> Unit,
    private val onOpenBiliList: () -> Unit,
    private val onOpenCache: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Bottom alignment lines the smaller labels up with the title's lower edge rather than its
        // middle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) gives the title all the width the labels leave, pushing both labels to
            // the right end.
            Text(
                text = "曲库",
                modifier = Modifier.weight(1f),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground,
                style = LiquidType.largeTitle,
            )
            // heightIn comes first, so the tap target is at least 44 dp tall, and padding comes
            // after clickable, so the padded space also takes taps.
            Text(
                "导入",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = LiquidType.footnote,
                // Whole-cell clickable.
                modifier = Modifier.heightIn(min = 44.dp).clickable {
                    onImportPlaylist()
                }.padding(horizontal = 8.dp, vertical = 12.dp),
            )
            Text(
                "新建",
                color = tokens.accent,
                style = LiquidType.footnote,
                // Whole-cell clickable.
                modifier = Modifier.heightIn(min = 44.dp).clickable { 
                    // The name is cleared before the flag is set, so anything reading both sees an
                    // empty name once the flag turns true, not text from an earlier attempt.
                    createNameState.value = ""
                    showCreateState.value = true
                }.padding(start = 4.dp, top = 12.dp, bottom = 12.dp),
            )
        }
        Spacer(Modifier.height(16.dp))
        // Pin row.
        LiquidMusicShelf(spacing = 12.dp) {
            // With no liked playlist the subtitle reads "0 首" and a tap does nothing, since let
            // runs only on a non-null value.
            LiquidPinTile(
                "喜欢",
                "${liked?.trackCount ?: 0} 首",
                liked?.coverUrl,
                Icons.Outlined.FavoriteBorder,
                { liked?.let(onOpenPlaylist) },
            )
            // Three recent tracks give "3 首" and the first track's cover; with none, the subtitle
            // is "—" and the cover is null.
            LiquidPinTile(
                "最近",
                if (recent.isEmpty()) "—" else "${recent.size} 首",
                recent.firstOrNull()?.coverUrl,
                Icons.Outlined.Album,
                onOpenRecent,
            )
            LiquidPinTile(
                "B 站",
                when {
                    // Login is tested first, so a logged-out user sees "登录" even when bili holds
                    // playlists; logged in with 2 playlists gives "2 个".
                    !state.biliLoggedIn -> "登录"
                    bili.isEmpty() -> "—"
                    else -> "${bili.size} 个"
                },
                bili.firstOrNull()?.coverUrl,
                Icons.Outlined.Album,
                {
                    // The tap uses the same login test as the subtitle, so a logged-out tap goes
                    // to onLoginBili.
                    when {
                        !state.biliLoggedIn -> onLoginBili()
                        else -> onOpenBiliList()
                    }
                },
            )
            // A count of 0 or below shows "管理"; 7 shows "7". With a null cover the tile has only
            // its icon.
            LiquidPinTile(
                "缓存",
                if (state.offlineCount > 0) "${state.offlineCount}" else "管理",
                null,
                Icons.Outlined.CloudDownload,
                onOpenCache,
            )
        }
        Spacer(Modifier.height(26.dp))
    }
}
