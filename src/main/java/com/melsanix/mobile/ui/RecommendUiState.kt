package com.melsanix.mobile.ui

data class RecommendUiState(
    val sourceLabel: String? = null,
    val sourceId: String? = null,
    val likedIds: Set<String> = emptySet(),
    val notInterestedIds: Set<String> = emptySet(),
)
