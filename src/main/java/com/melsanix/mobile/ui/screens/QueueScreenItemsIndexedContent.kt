/*
 * Composes one draggable queue row per index, with remove, replace, play-next and download actions
 * and a drop line under the current drop target. Drag state lives in the shared dragFrom, dragTo
 * and dragOffsetY holders. These are passed to DragGestureHandler and read by every row, so a drag
 * in one row restyles the others.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.runtime.remember
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.melsanix.mobile.domain.Track

internal class QueueScreenItemsIndexedContent(
  private val items: List<Any?>,
  private val tracks: List<Track>,
  private val currentId: String?,
  private val onRemove: (String) -> Unit,
  private val canDrag: Boolean,
  private val onMove: (Int, Int) -> Unit,
  private val itemH: Float,
  private val onPlayTrack: (Track, List<Track>) -> Unit,
  private val onReplaceTrack: (Track) -> Unit,
  private val onPlayNext: (Track) -> Unit,
  private val dragFrom: MutableIntState,
  private val dragTo: MutableIntState,
  private val dragOffsetY: MutableFloatState,
  private val onDownload: (Track) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      val track: Track = items[index] as Track
      // Position of this track in the full queue, falling back to the list index.
      val realIdx = tracks.indexOfFirst { it.id == track.id }.takeIf { it >= 0 } ?: index
      // Only the row whose queue position matches dragFrom counts as dragged.
      val dragging = dragFrom.intValue == realIdx
      // A negative dragFrom means no drag, so dropTarget becomes -1 and matches no row.
      val dropTarget = if (dragFrom.intValue >= 0) dragTo.intValue else -1
      val isCurrent = track.id == currentId
      // One-based label: realIdx 0 shows "1".
      val label = (realIdx + 1).toString()
      val offsetY = if (dragging) dragOffsetY.floatValue else 0.0f
      // The playing track gets no remove action.
      val onRemoveClick: (() -> Unit)? = if (track.id == currentId) {
        null
      } else {
        remember(onRemove, track) { RemoveTrackAction(onRemove, track) }
      }
      val dragModifier: Modifier = if (canDrag && realIdx >= 0) {
        // Lifts the dragged row above its neighbours while it moves.
        val zIndexModifier = Modifier.zIndex(if (dragging) 2.0f else 0.0f)
        // Rebuilt when the position, callback, row height or track list changes, so a moved row
        // gets a handler for its new index.
        val dragHandler = remember(realIdx, onMove, itemH, tracks) {
          DragGestureHandler(realIdx, dragFrom, dragTo, dragOffsetY, onMove, itemH, tracks)
        }
        // The gesture restarts when the position or queue size changes.
        zIndexModifier.pointerInput(realIdx, tracks.size, dragHandler)
      } else {
        Modifier
      }
      // Passes the whole tracks list along with this track.
      val onClick = remember(onPlayTrack, track, tracks) { PlayTrackInListAction(onPlayTrack, track, tracks) }
      val onReplaceClick = remember(onReplaceTrack, track) { ReplaceTrackAction(onReplaceTrack, track) }
      val onPlayNextClick = remember(onPlayNext, track) { PlayNextAction(onPlayNext, track) }
      val onDownloadClick: () -> Unit = remember(onDownload, track) { { onDownload(track) } }
      QueueTrackRow(
        track,
        isCurrent,
        onClick,
        onRemoveClick,
        onReplaceClick,
        onPlayNextClick,
        label,
        dragging,
        offsetY,
        dragModifier,
        onDownloadClick,
      )
      // Drop indicator under the row the dragged track would land on.
      if (dropTarget == realIdx && dragFrom.intValue >= 0 && dragFrom.intValue != dropTarget) {
        // Dragging from 2 toward 5 draws this line under the row at position 5; dropping back on 2
        // draws none.
        Box(Modifier.fillMaxWidth().height(2.dp).background(MaterialTheme.colorScheme.onBackground))
      }
  }
}
