/*
 * Draws a full-width hint row with two parts: a message read from a nullable String state and a
 * tappable trailing label that calls the view model's dismissLongPlayHint. Because invoke reads
 * state.value, the row recomposes whenever that state changes.
 */
package com.melsanix.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LongPlayHintRow(
  private val model: AppViewModel,
  private val state: State<String?>,
) {
  @Composable
  operator fun invoke() {
    Row(
          modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 14.dp, vertical = 10.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // A null message shows as empty text, and weight(1f) gives the message all remaining
          // width, which keeps the label at the end of the row.
          Text(
            text = state.value ?: "",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
          )
          // The modifier applies clickable before padding, so the 12dp start gap is also part of
          // the tap target.
          Text(
            text = "知道了",
            modifier = Modifier
                .clickable { model.dismissLongPlayHint() }
                .padding(start = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
          )
        }
  }
}
