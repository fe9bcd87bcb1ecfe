package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melsanix.mobile.domain.Track

internal class QueueScreenItemsContent(
  private val items: List<Any?>,
  private val onPlaySearchResult: (Track) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      // Every element must be a Track. Any other element throws ClassCastException.
      val track: Track = items[index] as Track
      // The click lambda is remembered, and only rebuilt when the callback or the track changes,
      // so the row keeps getting the same instance.
      val onClick = remember(onPlaySearchResult, track) { PlaySearchResultAction(onPlaySearchResult, track) }
      QueueTrackRow(
        track,
        false,
        onClick,
        null,
      )
  }
}
