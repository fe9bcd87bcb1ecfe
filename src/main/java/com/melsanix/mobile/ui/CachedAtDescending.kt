/*
 * Orders cached tracks by cachedAtMs, newest first.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.data.TrackCacheStore

/** Most-recently cached first. */
internal class CachedAtDescending : Comparator<TrackCacheStore.CachedTrack> {
  /**
   * The arguments are swapped (b before a), so larger timestamps sort earlier.
   */
  override fun compare(a: TrackCacheStore.CachedTrack, b: TrackCacheStore.CachedTrack): Int =
    compareValues(b.cachedAtMs, a.cachedAtMs)
}
