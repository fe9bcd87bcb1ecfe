/*
 * Shows the current flash hint as bold 22 sp white text on a rounded badge of 35% black. The class
 * holds the shared hint state, and its invoke composable reads that state each time it composes.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of the animated flash hint: the current hint text on a rounded translucent badge. */
internal class FlashHintContent(
    private val flashHint: MutableState<String?>,
) {

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // A null hint renders as an empty string. Clip comes before background so the fill keeps
        // the 10 dp corners. Padding comes after so the gap lies inside the badge.
        Text(
            text = flashHint.value ?: "",
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(Color.Black.copy(alpha = 0.35f))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
