/*
 * Shows the glass tint control: a row with a label at each end, a Slider bound to the stored glass
 * tint, and a small glass strip beneath it. The slider is controlled, so it only moves when the
 * caller writes the new value back into settings.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.data.ThemeSettings
import com.melsanix.mobile.ui.theme.LiquidTokens
import com.melsanix.mobile.ui.theme.LiquidType

@Composable
internal fun ColumnScope.GlassTintGroup(
    settings: ThemeSettings,
    onGlassTint: (Float) -> Unit,
    tokens: LiquidTokens,
) {
    // The 16dp padding insets the whole control inside the inset group that hosts it.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the two labels to the slider's left and right ends, so they name the
        // low and high ends of the range.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("通透", color = MaterialTheme.colorScheme.onSurfaceVariant, style = LiquidType.footnote)
            Text("着色", color = MaterialTheme.colorScheme.onSurfaceVariant, style = LiquidType.footnote)
        }
        // With no valueRange given, the Material3 Slider works over 0f..1f, so glassTint is
        // expected in that range; each drag step reports its value through onGlassTint.
        Slider(
            value = settings.glassTint,
            onValueChange = onGlassTint,
            colors = SliderDefaults.colors(thumbColor = tokens.accent, activeTrackColor = tokens.accent),
        )
        Spacer(Modifier.height(10.dp))
        // The strip has empty content, so all it shows is the GlassSurface itself at 40dp high
        // with 12dp corners.
        GlassSurface(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = RoundedCornerShape(12.dp),
        ) {}
    }
}
