package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.melsanix.mobile.data.AppearanceMode
import com.melsanix.mobile.data.ColorTheme
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VideoGestureMode
import com.melsanix.mobile.data.VisualTheme

// Forwards the captured settings screen arguments together with the composer and change flags.
class SettingsScreenLambda17(
    val settings: ThemeSettings,
    val phoneStockTabs: Boolean,
    val videoGestureMode: VideoGestureMode,
    val onNavigateBack: () -> Unit,
    val onAppearance: (AppearanceMode) -> Unit,
    val onVisualTheme: (VisualTheme) -> Unit,
    val onColorTheme: (ColorTheme) -> Unit,
    val onPhoneStockTabs: (Boolean) -> Unit,
    val onDefaultQuality: (VideoQuality) -> Unit,
    val onOpenQualitySelector: (Boolean) -> Unit,
    val onOpenMetingUrl: (Boolean) -> Unit,
    val onVideoGestureMode: (VideoGestureMode) -> Unit,
    val onOpenFeedChannelManager: () -> Unit,
    val onOpenFeedTagWeights: (Boolean) -> Unit,
    val onFeedMixStrategy: (FeedMixStrategy) -> Unit,
    val onCanNfcEnabled: (Boolean) -> Unit,
    val onCanNfcAutoWrite: (Boolean) -> Unit,
    val onCanWriteNow: () -> Unit,
    val onClearFeedHistory: () -> Unit,
    val onCheckUpdate: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val default: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Can be invoked again with only a new composer and flags. All other arguments, including the
     * change and default masks, are passed exactly as captured. The nullable flags value is
     * forwarded unchanged.
     */
    public override fun invoke(composer: Composer?, flags: Int?) {
        // Argument order must match settingsScreenContent17 position for position. Several
        // callbacks share the type (Boolean) -> Unit or () -> Unit, so a swap would still compile
        // but call the wrong handler.
        settingsScreenContent17(
            this.settings,
            this.phoneStockTabs,
            this.videoGestureMode,
            this.onNavigateBack,
            this.onAppearance,
            this.onVisualTheme,
            this.onColorTheme,
            this.onPhoneStockTabs,
            this.onDefaultQuality,
            this.onOpenQualitySelector,
            this.onOpenMetingUrl,
            this.onVideoGestureMode,
            this.onOpenFeedChannelManager,
            this.onOpenFeedTagWeights,
            this.onFeedMixStrategy,
            this.onCanNfcEnabled,
            this.onCanNfcAutoWrite,
            this.onCanWriteNow,
            this.onClearFeedHistory,
            this.onCheckUpdate,
            this.modifier,
            this.changed,
            this.changed1,
            this.changed2,
            this.default,
            composer,
            flags,
        )
    }
}
