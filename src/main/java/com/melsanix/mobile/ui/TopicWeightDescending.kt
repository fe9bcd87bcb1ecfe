/*
 * Compares map entries by value only, ignoring keys; b goes first for descending order.
 */
package com.melsanix.mobile.ui

import kotlin.comparisons.compareValues

// 按分值从高到低排序。
class TopicWeightDescending : Comparator<Map.Entry<String, Double>> {
    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int =
        compareValues(b.value, a.value)
}
