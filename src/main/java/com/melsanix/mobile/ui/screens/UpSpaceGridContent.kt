/*
 * Holds every value and callback the up-space grid needs, so building the grid items takes only a
 * LazyGridScope. invoke passes each stored field unchanged, together with the scope, to
 * UpSpaceLazyGridContent, and no value is transformed here.
 */
package com.melsanix.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.graphics.Color
import coil.ImageLoader
import com.melsanix.mobile.data.BilibiliApi
import com.melsanix.mobile.domain.Track
import com.melsanix.mobile.ui.UpSpaceUiState
import com.melsanix.mobile.ui.theme.AppearanceTokens

/** LazyVerticalGrid 的内容（在 LazyGridScope 中构建各项）。 */
internal class UpSpaceGridContent(
    private val state: UpSpaceUiState,
    private val profile: BilibiliApi.UpProfile,
    private val mid: Long,
    private val upName: String,
    private val context: Context,
    private val loader: ImageLoader,
    private val muted: Color,
    private val tokens: AppearanceTokens,
    private val onBack: () -> Unit,
    private val onRetry: () -> Unit,
    private val onOpenSeason: (BilibiliApi.UpSeason) -> Unit,
    private val onPlayTrack: (Track, List<Track>) -> Unit,
    private val onPrevPage: () -> Unit,
    private val onNextPage: () -> Unit,
    private val onOpenTrack: (Track) -> Unit,
) {
    /**
     * Can be called for each new scope, but the stored references are fixed at construction, so
     * new state or callbacks need a new instance.
     */
    operator fun invoke(scope: LazyGridScope) {
        // Named arguments keep all sixteen values tied to their parameters whatever their order.
        UpSpaceLazyGridContent(
            scope = scope,
            state = state,
            profile = profile,
            mid = mid,
            upName = upName,
            context = context,
            loader = loader,
            muted = muted,
            tokens = tokens,
            onBack = onBack,
            onRetry = onRetry,
            onOpenSeason = onOpenSeason,
            onPlayTrack = onPlayTrack,
            onPrevPage = onPrevPage,
            onNextPage = onNextPage,
            onOpenTrack = onOpenTrack,
        )
    }
}
