package com.melsanix.mobile.domain

/** A song in the interest pool; supportedAtMs is the last time a listen or a like backed it. */
data class MusicPoolSeed(
    val songKey: String,
    val track: Track,
    val supportedAtMs: Long,
)
