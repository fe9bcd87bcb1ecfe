/*
 * Draws one row of a lazy list of folder options, with a radio button, the title and a count. The
 * row tap and the radio tap each build their own handler object, but both pass the option's id to
 * onSelect. Each remember is keyed on onSelect and option, so a handler is rebuilt only when one
 * of those changes. The caller owns the selection: this class only compares selectedId with each
 * option's id.
 */
package com.melsanix.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.BiliFavOption

/**
 * items is read by index, so every index the list asks for must be below items.size or
 * items[index] throws.
 */
class BiliCollectPageItemContent(
    private val items: List<BiliFavOption>,
    private val onSelect: (String) -> Unit,
    private val selectedId: String?
) {
    // Row for one folder; a composable lambda compiles to a function taking the composer and change flags
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val option = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, option) { BiliCollectPageRowSelect(onSelect, option) })
                .padding(horizontal = 8.dp, vertical = 8.dp)
        ) {
            // A null selectedId never equals a String id, so no radio button is checked.
            RadioButton(
                selected = selectedId == option.id,
                onClick = remember(onSelect, option) { BiliCollectPageRadioSelect(onSelect, option) },
            )
            // weight(1f) gives the text column whatever width the radio button leaves.
            Column(Modifier.weight(1f)) {
                // The title is cut to one line so every row keeps the same height.
                Text(option.title, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                // Shows the option's count followed by a fixed suffix, in a muted color.
                Text(
                    "${option.count} 首",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    @Composable
    operator fun invoke(lazy: LazyItemScope, index: Int) {
        // Passes the scope as the receiver, so callers can use the instance like the row lambda
        // itself.
        content(lazy, index)
    }
}
