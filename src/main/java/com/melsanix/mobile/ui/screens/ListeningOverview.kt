/*
 * Builds the listening overview block: a section title, an 8 dp gap, then the listening stats
 * inside a full-width LineFrame.
 */
package com.melsanix.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melsanix.mobile.ui.MeUiState
import com.melsanix.mobile.ui.components.LineFrame
import com.melsanix.mobile.ui.components.SectionTitle

@Composable
internal fun LazyItemScope.ListeningOverview(state: MeUiState, loggedInCount: Int) {
    SectionTitle("听歌概览")
    Spacer(Modifier.height(8.dp))
    LineFrame(Modifier.fillMaxWidth(), 16.dp) {
        // loggedInCount is not read in this function and is only forwarded to ListeningStats along
        // with state.
        ListeningStats(state = state, loggedInCount = loggedInCount)
    }
}
