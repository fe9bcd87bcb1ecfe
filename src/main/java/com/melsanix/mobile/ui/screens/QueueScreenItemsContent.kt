/*
 * Composes one queue-list row for an item at a given index, treating the item as a Track and
 * showing it as a plain QueueTrackRow whose only action plays that track through
 * onPlaySearchResult. The invoke method works against the current Composer directly. It records
 * whether scope and index changed, then opens two replace groups. It remembers the click action in
 * the inner group and closes both groups in reverse order.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.melsanix.mobile.domain.Track

internal class QueueScreenItemsContent(
  private val items: List<Any?>,
  private val onPlaySearchResult: (Track) -> Unit,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val composer = currentComposer
    // changed is fixed at 0, so both checks below always consult the composer.
    val changed = 0
    var dirty = changed
    sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
    if ((changed and 0b0110) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    }
    if ((changed and 0b00110000) == 0) {
      dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
    }
    if ((dirty and 0b10010011) != 0b10010010 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      // A non-Track item or an out-of-range index throws here.
      val track: Track = items[index] as Track
      composer.startReplaceGroup(231465836)
      composer.startReplaceGroup(-823813356)
      val playChanged = composer.changed(onPlaySearchResult) or composer.changedInstance(track)
      var onClick = composer.rememberedValue()
      // Empty means nothing was remembered yet, so the first composition builds the action too.
      if (playChanged || onClick == Composer.Companion.Empty) {
        onClick = PlaySearchResultAction(onPlaySearchResult, track)
        composer.updateRememberedValue(onClick)
      }
      composer.endReplaceGroup()
      QueueTrackRow(
        track,
        false,
        onClick as () -> Unit,
        null,
        null,
        null,
        null,
        false,
        0.0f,
        Modifier,
      )
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
