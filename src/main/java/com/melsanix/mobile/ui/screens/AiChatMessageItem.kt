/*
 * Renders one message of an AI chat list, chosen by its index in items. User messages become a
 * bordered text block, and system notes render nothing. Assistant messages become a bordered
 * column holding the reply text, then an optional list of song candidates, then an optional list
 * of track results. Tapping a candidate calls onSearchCandidate, but this is disabled while
 * state.isSending is true. Track rows pass their taps to onPlayTrack and their collect actions to
 * onCollectTrack.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ai.AiChatMessage
import com.melsanix.mobile.ai.AiChatUiState
import com.melsanix.mobile.ai.SongCandidate
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.TrackRow

/**
 * The callbacks are only stored here; each one runs only when the user taps a row built in invoke.
 */
class AiChatMessageItem(
    private val items: List<AiChatMessage>,
    private val state: AiChatUiState,
    private val onSearchCandidate: (SongCandidate) -> Unit,
    private val onPlayTrack: (Track) -> Unit,
    private val onCollectTrack: (Track) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws if index is outside 0 until items.size, so the list counted by the
        // lazy list must be this same list.
        val item = items[index]
        when (item) {
            // System notes are not rendered in the chat list
            is AiChatMessage.SystemNote -> {
            }
            is AiChatMessage.User -> {
                // User messages get the outline colour as a border, while assistant messages use
                // outlineVariant, so the two sides differ in border tone.
                Text(
                    text = item.text,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.fillMaxWidth().border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outline,
                        shape = RoundedCornerShape(2.dp),
                    ).padding(12.dp),
                )
            }
            is AiChatMessage.Assistant -> {
                Column(
                    modifier = Modifier.fillMaxWidth().border(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                        shape = RoundedCornerShape(2.dp),
                    ).padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(text = item.text, style = MaterialTheme.typography.bodyLarge)
                    // The header and rows appear only when at least one candidate exists; with an
                    // empty list the column shows just the reply text.
                    if (item.candidates.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "候选 · 点一项按该歌搜 B 站",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        item.candidates.forEach { candidate ->
                            val conf = candidate.confidence
                            // For example, a confidence of 0.875 gives 87.5, and toInt truncates
                            // that to 87, producing " · 87%". A null confidence leaves out the
                            // percent part entirely.
                            val confPart = if (conf != null) {
                                " · ${(conf * 100).toInt()}%"
                            } else {
                                ""
                            }
                            val titlePart = candidate.title
                            // A null artist adds nothing, so title "Song", artist "Singer" and
                            // confidence 0.875 show as "Song — Singer · 87%".
                            val artistPart = candidate.artist?.let { " — $it" }.orEmpty()
                            // The whole row is the tap target, and it passes the full candidate
                            // object, not only the text shown.
                            Text(
                                text = "$titlePart$artistPart$confPart",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.fillMaxWidth().clickable(
                                    enabled = !state.isSending,
                                ) { onSearchCandidate(candidate) }.padding(vertical = 6.dp),
                            )
                            // The note appears under its own candidate, indented by two spaces,
                            // and only when the note is not null.
                            candidate.note?.let { note ->
                                Text(
                                    text = "  $note",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    // This check does not depend on the candidate section, so a message can show
                    // both sections, only one, or neither.
                    if (item.tracks.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "B 站结果 · 点按试听/播放",
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Each TrackRow gets lambdas that capture its own track. Unlike
                        // candidates, these rows are not disabled while sending.
                        item.tracks.forEach { track ->
                            TrackRow(
                                track = track,
                                onClick = { onPlayTrack(track) },
                                onCollect = { onCollectTrack(track) },
                            )
                        }
                    }
                }
            }
        }
    }
}
