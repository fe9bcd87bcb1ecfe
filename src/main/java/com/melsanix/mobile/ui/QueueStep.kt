package com.melsanix.mobile.ui

import kotlin.random.Random

/**
 * The queue index to play after [index] in a queue of [size]: [step] is +1 for next, -1 for previous; [auto] when the
 * track ran out by itself. Loop wraps at both ends, shuffle picks another track, single repeats only on [auto].
 * Null for an empty queue; a current track outside the queue starts it from the top.
 */
internal fun queueStep(mode: PlayModeLabel, index: Int, size: Int, step: Int, auto: Boolean, random: Random = Random): Int? = when {
    size <= 0 -> null
    index !in 0 until size -> 0
    mode == PlayModeLabel.SINGLE && auto -> index
    mode == PlayModeLabel.SHUFFLE && size > 1 -> (index + 1 + random.nextInt(size - 1)) % size
    else -> (index + step).mod(size)
}
