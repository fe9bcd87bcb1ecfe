/*
 * Compares seeds by supportedAtMs alone, passing b first so the larger timestamp sorts earlier.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.MusicPoolSeed
import kotlin.comparisons.compareValues

// 按 supportedAtMs 从新到旧排序。
class RecallSeedSupportComparator : Comparator<MusicPoolSeed> {
    override fun compare(a: MusicPoolSeed, b: MusicPoolSeed): Int =
        compareValues(b.supportedAtMs, a.supportedAtMs)
}
