/*
 * Immutable UI state holding the app version, auth sessions, library counts, cache and offline
 * figures, fallback source and active theme; every field has a default, so MeUiState() is
 * complete.
 */
package com.melsanix.mobile.ui

import com.melsanix.mobile.domain.AuthSession

data class MeUiState(
    val appVersion: String = "1.22.3",
    val sessions: List<AuthSession> = emptyList(),
    val designNote: String = "",
    val autoPlayOnEnterRecommend: Boolean = false,
    val likedCount: Int = 0,
    val hiddenCount: Int = 0,
    val playlistCount: Int = 0,
    val recentCount: Int = 0,
    val cacheSizeLabel: String = "0B",
    val offlineCount: Int = 0,
    val fallbackSourceId: String = "",
    val activeThemeId: String = "方块默认",
)
