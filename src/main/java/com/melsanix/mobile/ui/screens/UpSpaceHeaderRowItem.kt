/*
 * A header row shown above a selected season, made of a back button that calls onCloseSeason and
 * then the season's title on a single line.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsanix.mobile.ui.UpSpaceUiState

@Composable
internal fun UpSpaceHeaderRowItem(
    state: UpSpaceUiState,
    onCloseSeason: () -> Unit,
) {
    // The row spans the full width, with 12 dp side padding and 4 dp vertical padding, and its
    // children are centred vertically.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCloseSeason) { Text("返回") }
        // With no selected season, the title is empty text. weight(1f) gives the title the space
        // left after the button, so a long title is cut off with an ellipsis.
        Text(
            text = state.selectedSeason?.title.orEmpty(),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}
