package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.liquid.LocalLiquidChromeBottom

/** Trailing spacer item; its height follows the liquid chrome bottom inset when liquid is on. */
internal class HomeScreenBottomSpacer(private val liquid: Boolean) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val bottom = when {
            // Reading the local means a new inset recomposes this spacer. Without liquid it stays
            // at a fixed 88 dp.
            liquid -> LocalLiquidChromeBottom.current
            else -> 88.dp
        }
        Spacer(Modifier.height(bottom))
    }
}
