/*
 * The catalogues a track, playlist or source can belong to.
 */
package com.melsanix.mobile.domain

enum class MusicSourceType { BILIBILI, NETEASE, QQ }
