/*
 * Identifies a song from a short WAV sample in two steps. HummingRecorder captures raw microphone
 * PCM on an IO coroutine and, once stopped, wraps it as WAV through BgmAudioClipper.wav.
 * AcrRecognizer.identify then signs and posts that WAV and turns the JSON reply into a list of
 * SongCandidate. stop must follow start, because it joins the recording job before reading the
 * buffered bytes. identify does not throw to its caller: network, HTTP and service errors come
 * back inside a failed Result.
 */
package com.melsanix.mobile.ai

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The ACR identify call: a signed multipart POST of a WAV sample to {acrHost}/v1/identify. */
internal object AcrRecognizer {
    /**
     * Returns an empty success when the service reports no match (status 1001). Any other non-zero
     * status, a missing status, a non-2xx HTTP code or an I/O error gives a failure; humming only
     * chooses which metadata list comes first.
     */
    suspend fun identify(cfg: HummingConfigState, wav: ByteArray, humming: Boolean): Result<List<SongCandidate>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Unix seconds; the same string is both signed and sent as the timestamp field, so
                // both must come from this one value.
                val timestamp = (System.currentTimeMillis() / 1000).toString()
                // Joins method, path, access key, data type, signature version and timestamp with
                // newlines; any change here that the form fields below don't mirror makes the
                // signature mismatch.
                val toSign = "POST\n/v1/identify\n${cfg.acrAccessKey}\naudio\n1\n$timestamp"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(cfg.acrAccessSecret.toByteArray(), "HmacSHA1")) }
                val signature = Base64.encodeToString(mac.doFinal(toSign.toByteArray()), Base64.NO_WRAP)
                val host = cfg.acrHost.trim().trimEnd('/').let { if (it.startsWith("http")) it else "https://$it" }
                // A random boundary makes it unlikely that the marker also appears inside the WAV
                // sample bytes.
                val boundary = "----melsanix" + UUID.randomUUID().toString().replace("-", "")
                val body = ByteArrayOutputStream()
                // Each text part is one form-data section ending in CRLF; the file part below is
                // written by hand because it also needs a filename and a content type.
                fun field(name: String, value: String) = body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray())
                field("access_key", cfg.acrAccessKey)
                field("data_type", "audio")
                field("signature_version", "1")
                field("signature", signature)
                field("timestamp", timestamp)
                field("sample_bytes", wav.size.toString())
                body.write("--$boundary\r\nContent-Disposition: form-data; name=\"sample\"; filename=\"sample.wav\"\r\nContent-Type: audio/wav\r\n\r\n".toByteArray())
                body.write(wav)
                // The closing boundary carries the trailing -- that ends the multipart body.
                body.write("\r\n--$boundary--\r\n".toByteArray())
                val conn = (URL("$host/v1/identify").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }
                val text = try {
                    conn.outputStream.use { it.write(body.toByteArray()) }
                    // A non-2xx code becomes an IOException, so the caller gets a failed Result
                    // instead of a parsed error page.
                    if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                    conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                } finally {
                    // Runs whether writing or reading threw, so the connection is released on
                    // every path.
                    conn.disconnect()
                }
                val json = JSONObject(text)
                val status = json.optJSONObject("status") ?: JSONObject()
                // A reply without a status object reads as code -1 and falls to the failure
                // branch.
                when (status.optInt("code", -1)) {
                    0 -> Unit
                    1001 -> return@runCatching emptyList()
                    else -> throw IOException(status.optString("msg", "识别失败"))
                }
                val meta = json.optJSONObject("metadata") ?: JSONObject()
                // Both lists are always read; humming only puts humming hits first. This matters
                // because distinctBy below keeps the first hit for each key.
                val hits = (if (humming) listOf("humming", "music") else listOf("music", "humming")).flatMap { kind ->
                    val arr = meta.optJSONArray(kind) ?: JSONArray()
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                        val score = o.optDouble("score", Double.NaN).takeUnless { it.isNaN() }?.toFloat()
                        // Scores above 1 are taken as percentages: 85 becomes 0.85, while 0.7
                        // stays 0.7. A missing score stays null.
                        SongCandidate(
                            o.optString("title"),
                            o.optJSONArray("artists")?.optJSONObject(0)?.optString("name")?.ifBlank { null },
                            score?.let { if (it > 1f) it / 100f else it },
                            if (kind == "humming") "哼唱识别" else "听歌识曲",
                        )
                    }
                }
                // Hits with blank titles are dropped; duplicates by keyOf keep their first
                // occurrence in the ordered list.
                hits.filter { it.title.isNotBlank() }.distinctBy { keyOf(it) }
            }
        }
}

/** Records 16 kHz mono PCM from the microphone until stopped (at most [MAX_SECONDS]). */
internal class HummingRecorder(val humming: Boolean) {
    /**
     * Cleared by stop or cancel from another thread; volatile so the recording loop sees the
     * change.
     */
    @Volatile private var running = true
    /**
     * Written only by the recording coroutine, and read by stop after that job has finished.
     */
    private val pcm = ByteArrayOutputStream()
    private var job: Job? = null

    @SuppressLint("MissingPermission")
    fun start(scope: CoroutineScope) {
        job = scope.launch(Dispatchers.IO) {
            // Never below 4096 bytes, even when the platform reports a smaller minimum.
            val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
            val rec = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            val buf = ByteArray(size)
            rec.startRecording()
            try {
                // Caps the recording at RATE * 2 * MAX_SECONDS bytes: 16,000 two-byte samples per
                // second for 15 s is 480,000 bytes, so the loop ends on its own after about 15 s.
                while (running && pcm.size() < RATE * 2 * MAX_SECONDS) {
                    val n = rec.read(buf, 0, buf.size)
                    // A negative read is an AudioRecord error code; recording then ends with what
                    // was captured so far.
                    if (n < 0) break
                    pcm.write(buf, 0, n)
                }
            } finally {
                // Stops and releases the microphone whether the loop ended normally, by error or
                // by cancellation.
                rec.stop()
                rec.release()
            }
        }
    }

    /** Stops and gives the recording as WAV. */
    suspend fun stop(): ByteArray {
        running = false
        // Waits for the loop to exit and release the recorder, so pcm holds every byte that was
        // read.
        job?.join()
        return BgmAudioClipper.wav(pcm.toByteArray(), RATE, 1)
    }

    fun cancel() {
        // Only ends the loop; it neither waits for the job nor builds a WAV.
        running = false
    }

    companion object {
        const val RATE = 16_000
        const val MAX_SECONDS = 15
    }
}
