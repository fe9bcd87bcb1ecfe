/*
 * Shows a horizontally scrolling row of selectable pills, one for each entry of the chip enum, as
 * a single lazy list item. The selection is kept as an index in the shared MutableIntState. A pill
 * shows as selected when its index equals the state's value, and a click writes its index back.
 * The state's owner then sees the choice, and the row recomposes.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.enums.EnumEntries

internal class HomeScreenChipsItem(
    private val liquid: Boolean,
    private val chips: EnumEntries<HomeChip>,
    private val chipState: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(bottom = if (liquid) 22.dp else 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Pills are matched by their position in enum order, so the stored int is an ordinal.
            // Any value outside 0 until size leaves no pill selected.
            chips.forEachIndexed { index, chip ->
                HomeChipPill(
                    label = chip.label,
                    selected = index == chipState.intValue,
                    onClick = { chipState.intValue = index }
                )
            }
        }
    }
}
