/*
 * Checks queueStep, which turns a play mode, the current index, the queue size, a step direction
 * and whether the step is automatic into the next index, or null for an empty queue.
 */
package com.melsanix.mobile.ui

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random reads android.os.Build, which a plain JVM run would break for the tests after it.
@RunWith(RobolectricTestRunner::class)
class QueueStepTest {

    @Test
    fun loopWrapsAtBothEndsAndSingleRepeatsOnlyWhenATrackRunsOut() {
        assertEquals(0, queueStep(PlayModeLabel.LOOP, 2, 3, 1, auto = true))
        assertEquals(2, queueStep(PlayModeLabel.LOOP, 0, 3, -1, auto = false))
        // SINGLE stays on index 1 only for an automatic step at a track's end; a manual step moves
        // on to 2.
        assertEquals(1, queueStep(PlayModeLabel.SINGLE, 1, 3, 1, auto = true))
        assertEquals(2, queueStep(PlayModeLabel.SINGLE, 1, 3, 1, auto = false))
    }

    @Test
    fun shuffleNeverRepeatsTheCurrentTrack() {
        val random = Random(7)
        // A seeded Random gives the same 50 picks on every run; with index 2 current they must
        // cover 0, 1 and 3 and never 2.
        val picks = (1..50).map { queueStep(PlayModeLabel.SHUFFLE, 2, 4, 1, auto = true, random = random)!! }
        assertTrue(picks.none { it == 2 } && picks.toSet() == setOf(0, 1, 3))
        assertEquals(0, queueStep(PlayModeLabel.SHUFFLE, 0, 1, 1, auto = false))
    }

    @Test
    fun emptyQueueHasNoStepAndAnOutsideTrackStartsFromTheTop() {
        assertNull(queueStep(PlayModeLabel.LOOP, -1, 0, 1, auto = false))
        // An index of -1 marks a track outside the queue; even backwards in shuffle it starts at
        // 0.
        assertEquals(0, queueStep(PlayModeLabel.SHUFFLE, -1, 5, -1, auto = false))
    }
}
