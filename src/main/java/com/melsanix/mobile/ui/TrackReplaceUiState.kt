package com.melsanix.mobile.ui

data class TrackReplaceUiState(
    val active: Boolean = false,
    val oldTitle: String? = null,
)
