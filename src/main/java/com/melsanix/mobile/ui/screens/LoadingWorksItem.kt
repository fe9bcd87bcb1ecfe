/*
 * Renders the fixed loading-works text as a padded grid item in the muted color supplied at
 * construction.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 加载作品 */
internal class LoadingWorksItem(
    private val muted: Color
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Static text only; nothing from any UI state is read here.
        Text("加载作品…", modifier = Modifier.padding(20.dp), color = muted)
    }
}
