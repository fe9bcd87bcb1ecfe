/*
 * Produces a short WAV clip from a remote audio stream. clipToWav opens the URL with Bilibili
 * request headers and first tries cutWav, which walks the RIFF chunks and skips to the start
 * offset by byte count. When the stream is not a WAV, it falls back to decode, which reopens the
 * URL through MediaExtractor and MediaCodec and keeps the decoded PCM between the two times. Both
 * paths end in wav, which prefixes a 44-byte header; HummingRecorder uses wav too. The clip is
 * written to one fixed cache file, replaced on each call.
 */
package com.melsanix.mobile.ai

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Cuts [startMs, startMs + durationMs) of a stream into a 16-bit PCM WAV file for recognition. */
object BgmAudioClipper {
    /**
     * Sent both on the direct connection and with the MediaExtractor request.
     */
    private val headers = mapOf("Referer" to "https://www.bilibili.com", "User-Agent" to "Mozilla/5.0")

    suspend fun clipToWav(context: Context, streamUrl: String, startMs: Long, durationMs: Long = 12_000L): Result<File> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A blank URL fails the Result before any request is made.
                require(streamUrl.isNotBlank()) { "没有音频地址" }
                val conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
                    headers.forEach { (k, v) -> setRequestProperty(k, v) }
                    connectTimeout = 15_000
                    readTimeout = 30_000
                }
                // A WAV stream is cut by byte offsets; anything else goes through the platform decoder.
                val wav = try {
                    conn.inputStream.use { cutWav(it, startMs, durationMs) }
                } finally {
                    conn.disconnect()
                }
                // decode fetches the stream again from its start, because cutWav has already
                // consumed the first connection's bytes.
                val bytes = wav ?: decode(streamUrl, startMs, durationMs)
                File(context.cacheDir, "bgm-clip.wav").apply { writeBytes(bytes) }
            }
        }

    private fun cutWav(input: InputStream, startMs: Long, durationMs: Long): ByteArray? {
        val head = input.take(12)
        // A stream under 12 bytes or without the RIFF and WAVE tags returns null, which sends the
        // caller to the decoder.
        if (head.size < 12 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return null
        // Defaults used when no fmt chunk comes before the data chunk.
        var channels = 1
        var rate = 44_100
        while (true) {
            val chunk = input.take(8)
            if (chunk.size < 8) return null
            // The chunk size is the little-endian int in bytes 4 to 7 of the chunk header.
            val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val id = String(chunk, 0, 4)
            // The data chunk's body is not read here, so the stream stays at the first PCM byte.
            if (id == "data") break
            val body = input.take(size)
            if (id == "fmt ") {
                val b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                // Channel count sits at offset 2 and sample rate at offset 4 of the fmt body; bits
                // per sample is not read, and the frame size below assumes 16-bit.
                channels = b.getShort(2).toInt()
                rate = b.getInt(4)
            }
        }
        val frame = channels * 2
        // Byte offset of the start: 30,000 ms at 44,100 Hz stereo is 1,323,000 frames of 4 bytes,
        // so 5,292,000 bytes are skipped.
        var skip = startMs * rate / 1000 * frame
        while (skip > 0) {
            // Skips in reads of at most 64 KiB; a stream that ends early stops the skip and yields
            // a short or empty clip.
            val got = input.take(minOf(skip, 65_536L).toInt()).size
            if (got == 0) break
            skip -= got
        }
        // 12,000 ms at the same rate and frame size is 2,116,800 bytes of PCM.
        return wav(input.take((durationMs * rate / 1000 * frame).toInt()), rate, channels)
    }

    private fun decode(url: String, startMs: Long, durationMs: Long): ByteArray {
        val ex = MediaExtractor()
        ex.setDataSource(url, headers)
        // Picks the first track whose MIME type starts with audio/; a stream with none throws,
        // which fails the caller's Result.
        val track = (0 until ex.trackCount).first { ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
        ex.selectTrack(track)
        val format = ex.getTrackFormat(track)
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Seeks to the sync sample nearest the start; output buffers timed before startMs are
        // dropped further down.
        ex.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(format, null, null, 0)
        codec.start()
        val out = ByteArrayOutputStream()
        val info = MediaCodec.BufferInfo()
        // Input stops once a sample's time passes startMs + durationMs, counted in microseconds.
        val endUs = (startMs + durationMs) * 1000
        var inputDone = false
        try {
            while (true) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = ex.readSampleData(codec.getInputBuffer(i)!!, 0)
                        // End of input, or a sample past the end time, queues an empty buffer
                        // flagged END_OF_STREAM, so the decoder drains and then reports that flag
                        // on output.
                        if (n < 0 || ex.sampleTime > endUs) {
                            codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                // The decoder's output rate and channel count can differ from the container's; the
                // header uses the last values reported here.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (o >= 0) {
                    // Decoded buffers before the start time, left over from seeking to a sync
                    // point, are skipped.
                    if (info.size > 0 && info.presentationTimeUs >= startMs * 1000) {
                        val chunk = ByteArray(info.size)
                        codec.getOutputBuffer(o)!!.apply { position(info.offset) }.get(chunk)
                        out.write(chunk)
                    }
                    codec.releaseOutputBuffer(o, false)
                    // The loop ends only when the decoder passes the end-of-stream flag through to
                    // its output.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            // Codec and extractor are released on every exit, including exceptions.
            codec.stop()
            codec.release()
            ex.release()
        }
        return wav(out.toByteArray(), rate, channels)
    }

    /** Up to n bytes; fewer only at the end of the stream. */
    private fun InputStream.take(n: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (out.size() < n) {
            // Reads until n bytes are collected or the stream ends, because a single read may
            // return fewer bytes than asked.
            val r = read(buf, 0, minOf(buf.size, n - out.size()))
            if (r < 0) break
            out.write(buf, 0, r)
        }
        return out.toByteArray()
    }

    /** A 44-byte RIFF header in front of 16-bit little-endian PCM. */
    internal fun wav(pcm: ByteArray, rate: Int, channels: Int): ByteArray {
        val b = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus the PCM.
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        // PCM format code 1, with byte rate rate * channels * 2 and block align channels * 2;
        // 16,000 Hz mono gives 32,000 and 2.
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        b.put("data".toByteArray()).putInt(pcm.size).put(pcm)
        return b.array()
    }
}
