package com.melsanix.mobile

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The launcher's audio output. Robolectric's own takes every byte at once and counts it as played, so a track "ends" as
 * soon as it is read; this one plays at the sound's rate on the looper clock (which the launcher keeps with the wall
 * clock): its head moves only while playing, and it takes no more than its buffer holds, as a device's output does.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {

    @field:RealObject
    private lateinit var track: AudioTrack

    private var written = 0L
    private var played = 0L
    private var playingSinceNs = -1L

    /** The frames played out: up to date while playing, never past those written (an underrun holds the head). */
    private fun played(): Long {
        if (playingSinceNs >= 0) {
            val now = SystemClock.elapsedRealtimeNanos()
            val frames = (now - playingSinceNs) * track.sampleRate / 1_000_000_000L
            if (frames > 0) {
                played = minOf(written, played + frames)
                playingSinceNs += frames * 1_000_000_000L / track.sampleRate
            }
            if (played == written) playingSinceNs = now
        }
        return played
    }

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
        val frameBytes = track.format.frameSizeInBytes
        val room = ((track.bufferSizeInFrames - (written - played())) * frameBytes).coerceAtLeast(0L)
        val accepted = minOf(sizeInBytes.toLong(), room).toInt() / frameBytes * frameBytes
        if (accepted == 0) return 0
        return super.native_write_native_bytes(audioData, positionInBytes, accepted, format, isBlocking).also { written += it / frameBytes }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = played().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (playingSinceNs < 0) playingSinceNs = SystemClock.elapsedRealtimeNanos()
    }

    @Implementation
    protected fun native_pause() {
        played()
        playingSinceNs = -1L
    }

    @Implementation
    protected fun native_stop() = native_pause()

    @Implementation
    override fun flush() {
        super.flush()
        written = 0L
        played = 0L
    }
}
