package com.melsanix.mobile.ui

data class PlaySourceUiState(
    val visible: Boolean = false,
)
