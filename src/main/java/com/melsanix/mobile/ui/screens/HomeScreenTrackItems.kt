/*
 * Renders one entry of a lazy track list. For the given index it takes the track from items,
 * builds play, collect and remove callbacks, and hands them with the track to TrackRow. Each
 * callback is remembered in its own group and rebuilt only when the track or a handler it captures
 * changes. Otherwise TrackRow receives the same callback instances on every recomposition. The
 * play callback forwards recent together with the track.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.components.TrackRow

class HomeScreenTrackItems(
    private val items: List<Track>,
    private val onPlayTrack: Function2<Track, List<Track>, Unit>,
    private val recent: List<Track>,
    private val onCollectTrack: Function1<Track, Unit>,
    private val onRemoveRecent: Function1<Track, Unit>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val p3 = currentComposer
        var dirtyBits = 0
        // Mark scope and index as changed/unchanged when the caller left them undecided.
        if ((dirtyBits and 0x6) == 0) {
            dirtyBits = dirtyBits or if (p3.changed(p1)) 0x4 else 0x2
        }
        if ((dirtyBits and 0x30) == 0x0) {
            dirtyBits = dirtyBits or if (p3.changed(p2)) 0x20 else 0x10
        }
        if ((dirtyBits and 0x93) != 0x92 || !p3.skipping) {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                dirtyBits,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
            // p2 must be a valid index into items, or the lookup throws.
            val track = items[p2]
            // The three inner groups must keep this order, since each one owns the remembered slot
            // read inside it.
            p3.startReplaceGroup(-1963066363)
            p3.startReplaceGroup(-617511864)
            // The non-short-circuit `or` makes all three changed checks run every time, so each
            // comparison slot stays in step. onPlayTrack is compared by equality, while track and
            // recent are compared by instance.
            val invalid = p3.changed(onPlayTrack) or (p3.changedInstance(
                track
            )) or (p3.changedInstance(recent))
            var rememberedPlay = p3.rememberedValue()
            // Empty marks the first composition of this group, when nothing has been stored yet.
            if (invalid || (rememberedPlay === Composer.Companion.Empty)) {
                rememberedPlay = { onPlayTrack(track, recent) }
                p3.updateRememberedValue(rememberedPlay)
            }
            @Suppress("UNCHECKED_CAST")
            val onPlay = rememberedPlay as Function0<Unit>
            p3.endReplaceGroup()
            p3.startReplaceGroup(-617509821)
            // The collect callback depends only on onCollectTrack and the track, so a change to
            // recent does not rebuild it.
            val invalidCollect = p3.changed(onCollectTrack) or p3.changedInstance(
                track
            )
            var rememberedCollect = p3.rememberedValue()
            if (invalidCollect || (rememberedCollect === Composer.Companion.Empty)) {
                rememberedCollect = { onCollectTrack(track) }
                p3.updateRememberedValue(rememberedCollect)
            }
            @Suppress("UNCHECKED_CAST")
            val onCollect = rememberedCollect as Function0<Unit>
            p3.endReplaceGroup()
            p3.startReplaceGroup(-617507962)
            // Same rule for removal: only onRemoveRecent or a different track instance rebuilds
            // the callback.
            val invalidRemove = p3.changed(onRemoveRecent) or p3.changedInstance(
                track
            )
            var rememberedRemove = p3.rememberedValue()
            if (invalidRemove || (rememberedRemove === Composer.Companion.Empty)) {
                rememberedRemove = { onRemoveRecent(track) }
                p3.updateRememberedValue(rememberedRemove)
            }
            @Suppress("UNCHECKED_CAST")
            val onRemove = rememberedRemove as Function0<Unit>
            p3.endReplaceGroup()
            // The plain Modifier is passed, so any layout beyond TrackRow's own comes from the
            // list item scope.
            TrackRow(track, Modifier, onPlay, onCollect, onRemove)
            p3.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else p3.skipToGroupEnd()
    }
}
