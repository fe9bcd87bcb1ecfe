package com.melsanix.mobile.data

/**
 * 查询是否存在比 [currentVersionName] 更新的已发布版本（不下载）。
 */
suspend fun probeLatest(currentVersionName: String): AppUpdate.ProbeResult {
    return try {
        val release = AppUpdate.fetchMergedLatestRelease()
            ?: return AppUpdate.ProbeResult.Failed(
                "无法获取最新版本（Gitee / GitHub 均失败）。\n可到网页下载：\nhttps://gitee.example/owner/app/releases\nhttps://github.example/owner/app/releases/latest",
            )
        val curNorm = AppUpdate.normalizeVersion(currentVersionName)
        val pubNorm = AppUpdate.normalizeVersion(release.versionName)
        val cmp = AppUpdate.compareVersion(pubNorm, curNorm)
        // An equal or older published version counts as latest; local marks an installed build
        // newer than the release.
        if (cmp <= 0) {
            AppUpdate.ProbeResult.AlreadyLatest(
                current = currentVersionName.removeSuffix("-debug"),
                latestPublished = release.versionName,
                local = cmp < 0,
            )
        } else {
            AppUpdate.ProbeResult.UpdateAvailable(
                current = currentVersionName.removeSuffix("-debug"),
                release = release,
            )
        }
    } catch (x: Throwable) {
        // Every error becomes a Failed result, so callers never see an exception.
        AppUpdate.ProbeResult.Failed(AppUpdate.friendlyError(x))
    }
}
