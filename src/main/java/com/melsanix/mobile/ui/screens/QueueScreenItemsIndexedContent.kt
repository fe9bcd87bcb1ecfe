package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.melsanix.mobile.domain.Track

/**
 * Draws one row of the reorderable queue. The drag state is shared by all rows, and dragFrom is
 * negative while no drag is active.
 */
internal class QueueScreenItemsIndexedContent(
  private val items: List<Any?>,
  private val tracks: List<Track>,
  private val currentId: String?,
  private val onRemove: (Track) -> Unit,
  private val canDrag: Boolean,
  private val onMove: (Int, Int) -> Unit,
  private val itemH: Float,
  private val onPlayTrack: (Track, List<Track>) -> Unit,
  private val onReplaceTrack: (Track) -> Unit,
  private val onPlayNext: (Track) -> Unit,
  private val dragFrom: MutableIntState,
  private val dragTo: MutableIntState,
  private val dragOffsetY: MutableFloatState,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    sourceInformation(composer, "C214@10657L26:LazyDsl.kt#428nma")
    if ((changed and 0b0110) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    }
    if ((changed and 0b00110000) == 0) {
      dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
    }
    if (composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
      }
      val track: Track = items[index] as Track
      composer.startReplaceGroup(234015896)
      // Position of this track in the full queue, falling back to the list index.
      val realIdx = tracks.indexOfFirst { it.id == track.id }.takeIf { it >= 0 } ?: index
      val dragging = dragFrom.intValue == realIdx
      // While no drag is active, dropTarget is -1, so it never matches a row.
      val dropTarget = if (dragFrom.intValue >= 0) dragTo.intValue else -1
      val isCurrent = track.id == currentId
      val label = (realIdx + 1).toString()
      // Only the dragged row follows the finger. Other rows stay put.
      val offsetY = if (dragging) dragOffsetY.floatValue else 0.0f
      composer.startReplaceGroup(-823717740)
      // The current track gets no remove callback.
      val onRemoveClick: (() -> Unit)? = if (track.id == currentId) {
        null
      } else {
        composer.startReplaceGroup(-823716563)
        val removeChanged = composer.changed(onRemove) or composer.changedInstance(track)
        var removeClick = composer.rememberedValue()
        if (removeChanged || removeClick == Composer.Companion.Empty) {
          removeClick = { onRemove(track) }
          composer.updateRememberedValue(removeClick)
        }
        composer.endReplaceGroup()
        removeClick as () -> Unit
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-823708477)
      val dragModifier: Modifier = if (canDrag && realIdx >= 0) {
        // Draws the dragged row above its neighbours while it moves.
        val zIndexModifier = Modifier.zIndex(if (dragging) 2.0f else 0.0f)
        composer.startReplaceGroup(-823702125)
        // The handler captures realIdx, onMove, itemH and tracks, so it is rebuilt whenever any of
        // them changes.
        val dragChanged = composer.changed(realIdx) or composer.changed(onMove) or composer.changed(itemH) or composer.changedInstance(tracks)
        var dragHandler = composer.rememberedValue()
        if (dragChanged || dragHandler == Composer.Companion.Empty) {
          dragHandler = QueueScreenDragHandler(realIdx, dragFrom, dragTo, dragOffsetY, onMove, itemH, tracks)
          composer.updateRememberedValue(dragHandler)
        }
        composer.endReplaceGroup()
        // Keying on realIdx and tracks.size restarts gesture handling once the row moves or the
        // queue length changes.
        zIndexModifier.pointerInput(realIdx, tracks.size, dragHandler as PointerInputEventHandler)
      } else {
        Modifier
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-823719915)
      // Playing passes the whole queue along with the track, so the remembered lambda also depends
      // on tracks.
      val playChanged = composer.changed(onPlayTrack) or composer.changedInstance(track) or composer.changedInstance(tracks)
      var onClick = composer.rememberedValue()
      if (playChanged || onClick == Composer.Companion.Empty) {
        onClick = QueueScreenPlayTrackLambda(onPlayTrack, track, tracks)
        composer.updateRememberedValue(onClick)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-823714608)
      val replaceChanged = composer.changed(onReplaceTrack) or composer.changedInstance(track)
      var onReplaceClick = composer.rememberedValue()
      if (replaceChanged || onReplaceClick == Composer.Companion.Empty) {
        onReplaceClick = QueueScreenReplaceLambda(onReplaceTrack, track)
        composer.updateRememberedValue(onReplaceClick)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-823712564)
      val playNextChanged = composer.changed(onPlayNext) or composer.changedInstance(track)
      var onPlayNextClick = composer.rememberedValue()
      if (playNextChanged || onPlayNextClick == Composer.Companion.Empty) {
        onPlayNextClick = QueueScreenPlayNextLambda(onPlayNext, track)
        composer.updateRememberedValue(onPlayNextClick)
      }
      composer.endReplaceGroup()
      QueueTrackRow(
        track,
        isCurrent,
        onClick as () -> Unit,
        onRemoveClick,
        onReplaceClick as () -> Unit,
        onPlayNextClick as () -> Unit,
        label,
        dragging,
        offsetY,
        dragModifier,
        composer,
        Track.`$stable`,
        0,
      )
      composer.startReplaceGroup(-823635924)
      // Drop indicator under the row the dragged track would land on.
      if (dropTarget == realIdx && dragFrom.intValue >= 0 && dragFrom.intValue != dropTarget) {
        Box(
          Modifier.fillMaxWidth().height(2.dp).background(MaterialTheme.colorScheme.onBackground),
          composer,
          0,
        )
      }
      composer.endReplaceGroup()
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
