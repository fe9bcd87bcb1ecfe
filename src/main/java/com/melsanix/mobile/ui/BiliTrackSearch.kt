package com.melsanix.mobile.ui

import com.melsanix.mobile.ai.SongCandidate
import com.melsanix.mobile.domain.Track

/** Searches Bilibili audio candidates using AI-recognised song names. */
internal class BiliTrackSearch(
  private val model: AppViewModel,
  private val candidates: List<SongCandidate>,
) {
  /**
   * Delegates to the view model with the candidate list as given.
   */
  suspend fun run(): List<Track> = model.searchBiliForSongCandidates(candidates)
}
