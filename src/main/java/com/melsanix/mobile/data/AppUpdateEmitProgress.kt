package com.melsanix.mobile.data

/**
 * [AppUpdate] 下载过程中分发进度快照。
 */
suspend fun emitProgress(
    onProgress: (AppUpdate.DownloadProgress) -> Unit,
    progress: AppUpdate.DownloadProgress,
) {
    // Called on the caller's context, with no thread switch here.
    onProgress(progress)
}
