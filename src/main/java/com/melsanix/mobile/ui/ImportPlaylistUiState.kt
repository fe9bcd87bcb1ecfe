package com.melsanix.mobile.ui

data class ImportPlaylistUiState(
    val visible: Boolean = false,
)
