/*
 * Builds a lazy-grid item body that renders the season at each index as a SeasonRow.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melsanix.mobile.data.BilibiliApi

/**
 * Each row's click lambda is remembered, keyed on the callback and the season, so it stays the
 * same across recompositions.
 */
internal fun SeasonItemContent(
    items: List<BilibiliApi.UpSeason>,
    onOpenSeason: (BilibiliApi.UpSeason) -> Unit,
): @Composable LazyGridItemScope.(Int) -> Unit =
    { index ->
        val season = items[index]
        val onClick = remember(onOpenSeason, season) { { onOpenSeason(season) } }
        SeasonRow(season = season, onClick = onClick)
    }
