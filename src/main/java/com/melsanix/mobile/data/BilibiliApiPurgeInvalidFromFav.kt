/*
 * Clears invalid entries in two passes: the server-side clean call, then listing what is still
 * invalid and deleting it in batches of 20, pausing 220 ms between batches. The message depends on
 * whether the clean call erred and on the removed and failed counts.
 */
package com.melsanix.mobile.data

import kotlinx.coroutines.delay

/**
 * ① 尝试一次官方「清除失效」② 列出剩余失效项并按每批 20 条删除。
 */
internal suspend fun BilibiliApi.purgeInvalidFromFav(mediaId: String): BilibiliApi.PurgeInvalidResult {
    val id = mediaId.trim()
    if (id.isBlank()) {
        return BilibiliApi.PurgeInvalidResult(
            removed = 0,
            message = "收藏夹 id 为空",
        )
    }
    val errClean = cleanInvalidFavResources(id)
    var removed = 0
    var failed = 0
    val invalidAids = listInvalidFavAids(id)
    for (chunk in invalidAids.chunked(20)) {
        val err = batchDelFavResources(id, chunk)
        if (err == null) removed += chunk.size else failed += chunk.size
        delay(220L)
    }

    val message = when {
        // Example: clean succeeds and 25 items are invalid; the first batch of 20 deletes and the
        // batch of 5 fails, so removed=20 selects the next branch.
        errClean == null && invalidAids.isEmpty() -> "已清除失效视频"
        errClean == null && removed > 0 -> "已清除失效视频（含 $removed 条）"
        errClean == null && failed > 0 -> "部分失效未能删除"
        errClean != null && removed > 0 -> "已删除 $removed 条失效（clean: $errClean）"
        errClean != null && invalidAids.isEmpty() -> "清理完成"
        else -> errClean ?: "清理失败"
    }

    // officialCleanAttempted is true only when the clean call returned no error.
    return BilibiliApi.PurgeInvalidResult(
        removed = removed,
        message = message,
        officialCleanAttempted = errClean == null,
    )
}
