/*
 * Orders strings by descending count of characters in the range U+4E00 to U+9FFF, so text with
 * more Chinese ideographs sorts first.
 */
package com.melsanix.mobile.ai

internal class CjkCountComparator : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        fun cjkCount(value: String): Int = value.count { it in '\u4E00'..'\u9FFF' }
        return compareValues(cjkCount(right), cjkCount(left))
    }
}
