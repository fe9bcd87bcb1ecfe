/*
 * Lays out the home screen's FM block: a titled header whose action opens the FM screen, then two
 * rows of two pills. No state is held here, and each tap goes straight to a callback supplied by
 * the caller.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 私人 FM: opens the recommendation player, plays or skips, refreshes the recommendations; then 排行榜 and 全站搜索. */
@Composable
internal fun LazyItemScope.PersonalFmSection(
    onOpenPersonalFm: () -> Unit,
    onPlayOrStartRecommend: () -> Unit,
    onRefreshRecommend: () -> Unit,
    onOpenLeaderboard: () -> Unit,
    onOpenAggregateSearch: () -> Unit,
) {
    HomeSection("私人 FM", actionLabel = "打开", onAction = onOpenPersonalFm)
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HomeChipPill("播放 / 下一首", false, onPlayOrStartRecommend)
        HomeChipPill("刷新推荐", false, onRefreshRecommend)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HomeChipPill("排行榜", false, onOpenLeaderboard)
        HomeChipPill("全站搜索", false, onOpenAggregateSearch)
    }
    // The closing 28 dp gap is larger than the 8 and 12 dp gaps above it, and it separates the
    // block from whatever the enclosing list shows next.
    Spacer(Modifier.height(28.dp))
}
