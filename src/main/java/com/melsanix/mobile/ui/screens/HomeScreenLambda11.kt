package com.melsanix.mobile.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.melsanix.mobile.ui.HomeUiState

// Holds the arguments of the home screen so it can be composed again with them.
class HomeScreenLambda11(
    private val state: HomeUiState,
    private val onSearch: (Double, Double) -> Unit,
    private val onQueryChanged: (String) -> Unit,
    private val onTabSelected: (CampusTab) -> Unit,
    private val onChipSelected: (HomeChip) -> Unit,
    private val onOpenMe: () -> Unit,
    private val onOpenOrders: () -> Unit,
    private val onOpenWallet: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onOpenSearch: () -> Unit,
    private val onBack: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onRetry: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and flags come from each call, while the stored arguments stay fixed, so
     * repeated calls compose the same content again.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Eleven parameters here share () -> Unit, so a swapped pair compiles unnoticed. The three
        // stored change values go before the composer, and the flags from this call go last.
        homeScreenContent(
            state,
            onSearch,
            onQueryChanged,
            onTabSelected,
            onChipSelected,
            onOpenMe,
            onOpenOrders,
            onOpenWallet,
            onOpenSettings,
            onOpenSearch,
            onBack,
            onDismiss,
            onRefresh,
            onRetry,
            modifier,
            changed,
            changed1,
            changed2,
            composer,
            changedFlags,
        )
    }
}
