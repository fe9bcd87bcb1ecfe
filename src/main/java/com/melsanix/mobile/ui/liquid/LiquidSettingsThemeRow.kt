/*
 * Shows the Classic and Canvas visual themes as two preview cards side by side. A card is
 * highlighted when it matches settings.visualTheme, and tapping it reports its theme through
 * onVisualTheme. Fixed vertical space follows the cards.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.data.VisualTheme

internal class LiquidSettingsThemeRow(
    val settings: ThemeSettings,
    val onVisualTheme: (VisualTheme) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With weight(1f) on both cards, they split the width evenly after the 20 dp side
            // padding and the 12 dp gap.
            ThemePreviewCard(
                "简约",
                settings.visualTheme == VisualTheme.Classic,
                { onVisualTheme(VisualTheme.Classic) },
                Modifier.weight(1f),
            ) { ClassicMiniPreview() }
            // Unlike the argument-free Classic preview, this preview reads the wallpaper path from
            // settings.
            ThemePreviewCard(
                "画境",
                settings.visualTheme == VisualTheme.Canvas,
                { onVisualTheme(VisualTheme.Canvas) },
                Modifier.weight(1f),
            ) { LiquidSettingsPreviewContent(settings)() }
        }
        // Emitted after the Row rather than inside it, so it adds no horizontal spacing between
        // the cards.
        Spacer(Modifier.height(22.dp))
    }
}
