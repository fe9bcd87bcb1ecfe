/*
 * Whether the play-source picker shows, and the sources it lists.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.ui.components.PlaySourceItem

data class PlaySourceUiState(
    val visible: Boolean = false,
    val sources: List<PlaySourceItem> = emptyList(),
)
