/*
 * Wraps one loader call so a failing input still yields its own result pair, keeping the input
 * beside whatever was loaded.
 */
package com.melsanix.mobile.ui

import java.util.concurrent.CancellationException

// 拉取单个输入的结果；取消照常抛出，其他异常时返回空列表。
internal suspend fun <I, O> fetchBatch(
    loadInput: suspend (I) -> List<O>,
    input: I,
): Pair<I, List<O>> = try {
    input to loadInput(input)
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (ignored: Exception) {
    input to emptyList()
}
