package com.melsanix.mobile.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// 每 3 个输入一组并发拉取，组与组之间依次进行。
internal suspend fun <I, O> CoroutineScope.recallMusicBatches(
    inputs: List<I>,
    loadInput: suspend (I) -> List<O>,
): List<Pair<I, List<O>>> =
    inputs.chunked(3).flatMap { chunk ->
        chunk.map { input -> async { fetchBatch(loadInput, input) } }.awaitAll()
    }
