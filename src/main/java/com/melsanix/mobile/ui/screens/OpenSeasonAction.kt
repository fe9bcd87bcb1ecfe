/*
 * Binds one season to the open-season callback so it can be passed as a no-argument click handler.
 */
package com.melsanix.mobile.ui.screens

import com.melsanix.mobile.data.BilibiliApi

/** 打开合集 */
private class OpenSeasonAction(
    private val onOpenSeason: (BilibiliApi.UpSeason) -> Unit,
    private val season: BilibiliApi.UpSeason
) : Function0<Unit> {
    override fun invoke() {
        onOpenSeason(season)
    }
}
