/*
 * Holds the user's chosen topics, whether taste was set, and mode.
 */
package com.melsanix.mobile.data

import com.melsanix.mobile.domain.TasteMode

data class MusicTaste(
    val preferredTopics: Set<String> = emptySet(),
    val configured: Boolean = false,
    val mode: TasteMode = TasteMode.BALANCED
)
