/*
 * Supplies a lazy-list item showing the page header with a fixed title, whose back action calls
 * onBack.
 */
package com.melsanix.mobile.ui.liquid

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LiquidSettingsHeaderItem(val onBack: () -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        LiquidPageHeader("主题", onBack)
    }
}
