/*
 * Renders the trailing item of a lazy list as an empty Spacer. Its height is
 * LocalLiquidChromeBottom when liquid is true and a fixed 88.dp otherwise.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.liquid.LocalLiquidChromeBottom

/** Trailing spacer item; its height follows the liquid chrome bottom inset when liquid is on. */
internal class HomeScreenBottomSpacer(private val liquid: Boolean) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val p2 = currentComposer
        val p3 = 0
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        // Trace events bracket the body only while a trace is being recorded, and the string only
        // labels the section.
        if (isTraceInProgress()) traceEventStart(
            1325194785,
            p3,
            -1,
            "com.melsanix.mobile.ui.screens.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:249)"
        )
        // The when sits inside its own replace group, so the branch that reads the composition
        // local keeps a separate slot from the fixed branch.
        p2.startReplaceGroup(-617502784)
        val bottom = when {
            // Reading .current ties this spacer to the nearest provided value, so a new inset
            // value recomposes it with the new height.
            liquid -> LocalLiquidChromeBottom.current
            else -> 88.dp
        }
        p2.endReplaceGroup()
        Spacer(Modifier.height(bottom))
        if (isTraceInProgress()) traceEventEnd()
    }
}
