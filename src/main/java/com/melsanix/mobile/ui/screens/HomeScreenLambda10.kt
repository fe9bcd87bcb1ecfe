package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import com.melsanix.mobile.ui.HomeUiState
import kotlin.enums.EnumEntries

// Holds the values captured by the home screen's lazy list content and forwards them to its body.
class HomeScreenLambda10(
    private val liquid: Boolean,
    private val state: HomeUiState,
    private val isLoading: Boolean,
    private val isRefreshing: Boolean,
    private val items: List<ChefSummary>,
    private val selectedChip: HomeChip,
    private val enabled: Boolean,
    private val onOpenSettings: () -> Unit,
    private val entries: EnumEntries<HomeChip>,
    private val chip: MutableIntState,
    private val onOpenOrders: () -> Unit,
    private val topInset: Float,
    private val onPick: (ChefSummary) -> Unit,
    private val tabs: List<CampusTab>,
    private val onDismiss: () -> Unit,
    private val onOpenMe: () -> Unit,
    private val onRetry: () -> Unit,
    private val onSearch: (Double, Double) -> Unit,
    private val onSelect: (CampusTab) -> Unit,
    private val onChipSelected: (HomeChip) -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Called with the list scope each time the list content is built. The captured values stay
     * fixed, so the items reflect the state this holder was created with.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments are positional and several share the type () -> Unit, so swapping two still
        // compiles but wires the wrong callback. Keep this order matching homeScreenItems, with
        // the scope last.
        homeScreenItems(
            liquid,
            state,
            isLoading,
            isRefreshing,
            items,
            selectedChip,
            enabled,
            onOpenSettings,
            entries,
            chip,
            onOpenOrders,
            topInset,
            onPick,
            tabs,
            onDismiss,
            onOpenMe,
            onRetry,
            onSearch,
            onSelect,
            onChipSelected,
            scope,
        )
    }
}
