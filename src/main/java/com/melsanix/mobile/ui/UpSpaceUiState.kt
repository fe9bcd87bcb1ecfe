package com.melsanix.mobile.ui

data class UpSpaceUiState(
    val mid: String? = null,
    val isLoading: Boolean = false,
)
