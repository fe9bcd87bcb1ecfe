/*
 * Renders a library hub as two rows of two equal-width cells, each built by HubCell from a title,
 * a subtitle derived from the caller's data, an icon and a click handler, followed by a fixed 24
 * dp gap. The function keeps no state of its own: counts come from liked, recent, bili and state,
 * and every click is forwarded to a caller-supplied callback.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.domain.Playlist
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.LibraryUiState

/**
 * As a LazyItemScope extension, it can only be called from inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.LibraryHubsItem(
    liked: Playlist?,
    onOpenPlaylist: (Playlist) -> Unit,
    recent: List<Track>,
    onOpenRecent: () -> Unit,
    state: LibraryUiState,
    bili: List<Playlist>,
    onLoginBili: () -> Unit,
    onOpenBiliList: () -> Unit,
    onOpenCache: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A null liked falls back to a count of 0, so the cell still shows a number instead of
            // disappearing.
            HubCell(
                "\u6211\u7684\u559c\u6b22",
                "${liked?.trackCount ?: 0} \u9996",
                Icons.Filled.Favorite,
                {
                    // When liked is null the cell stays tappable but the click does nothing.
                    if (liked != null) {
                        onOpenPlaylist(liked)
                    }
                },
                Modifier.weight(1f),
            )
            // An empty recent list shows a fixed placeholder label; otherwise the list size is
            // shown, e.g. 5 tracks give "5" plus the suffix.
            HubCell(
                "\u6700\u8fd1\u64ad\u653e",
                if (recent.isEmpty()) "\u6682\u65e0" else "${recent.size} \u9996",
                Icons.Outlined.History,
                onOpenRecent,
                Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Prompts for login until signed in, then shows the favourite folder count
            val biliText = if (!state.biliLoggedIn) {
                "\u53bb\u767b\u5f55"
            } else if (bili.isNotEmpty()) {
                "${bili.size} \u4e2a"
            } else {
                "\u6682\u65e0"
            }
            HubCell(
                "B\u7ad9\u6536\u85cf",
                biliText,
                Icons.Outlined.Folder,
                {
                    // The click branches on the same login flag as biliText, so a signed-out user
                    // reaches onLoginBili even when bili is non-empty.
                    if (!state.biliLoggedIn) {
                        onLoginBili()
                    } else {
                        onOpenBiliList()
                    }
                },
                Modifier.weight(1f),
            )
            // An offlineCount of zero or below shows a fixed label instead of a count.
            HubCell(
                "\u79bb\u7ebf\u7f13\u5b58",
                if (state.offlineCount > 0) "${state.offlineCount} \u9996" else "\u7ba1\u7406",
                Icons.Outlined.CloudDownload,
                onOpenCache,
                Modifier.weight(1f),
            )
        }
    }
    // The Spacer is outside the Column, so its gap comes after the whole hub rather than between
    // the rows.
    Spacer(Modifier.height(24.dp))
}
