/*
 * Holds one source's login state, user name and avatar.
 */
package com.melsanix.mobile.domain

data class AuthSession(
    val source: MusicSourceType,
    val isLoggedIn: Boolean = false,
    val userName: String? = null,
    val avatarUrl: String? = null,
)
