package com.melsanix.mobile.ui

data class CommentsUiState(
    val visible: Boolean = false,
)
