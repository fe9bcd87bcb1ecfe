/*
 * Cuts a 12-second (12_000 ms) WAV clip from the stream, starting at startMs, and returns the file
 * or the failure as a Result.
 */
package com.melsanix.mobile.ui


import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.ai.BgmAudioClipper

import java.io.File

internal suspend fun clipBgmWav(streamUrl: String, startMs: Long): Result<File> =
    BgmAudioClipper.clipToWav(
        MelsanixApp.instance,
        streamUrl,
        startMs,
        12_000L
    )
