package com.melsanix.mobile.ui

data class CacheManagerUiState(
    val loading: Boolean = false,
)
