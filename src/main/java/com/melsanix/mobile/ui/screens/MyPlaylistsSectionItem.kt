/*
 * Renders the header row for the user's own playlists: a section title whose action area holds two
 * tappable controls side by side. The first calls onImportPlaylist, and the second clears
 * createName and sets showCreate to true. EmptyPlaylistsItem writes the same state pair, so both
 * entry points lead to the one create flow that the caller owns. A 10dp gap follows the header.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.components.SectionTitle

internal class MyPlaylistsSectionItem(private val onImportPlaylist: () -> Unit, private val createName: MutableState<String>, private val showCreate: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionTitle(
            title = "我的歌单",
            action = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "导入", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                            .clickable(onClick = onImportPlaylist)
                            .padding(4.dp),
                    )
                    // Separates the import text from the create control; because padding comes
                    // after clickable, each control's 4dp padding counts as part of its touch
                    // area.
                    Spacer(Modifier.width(8.dp))
                    Row(
                        modifier = Modifier
                            .clickable {
                                // Resets the shared name to empty on each tap, then raises the
                                // flag that the caller reads to show creation.
                                createName.value = ""
                                showCreate.value = true
                            }
                            .padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon carries the accessibility description, and the text beside it
                        // sits in the same clickable Row, so tapping either one starts creation.
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = "新建歌单",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onBackground,
                        )
                        Spacer(Modifier.width(2.dp))
                        Text(
                            text = "新建", color = MaterialTheme.colorScheme.onBackground,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            },
        )
        Spacer(Modifier.height(10.dp))
    }
}
