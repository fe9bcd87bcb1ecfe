package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.LocalDate
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * Stands in for the daily-wallpaper server behind ThemePrefs (the app's code does not name it).
 * `GET /wallpaper?date=YYYY-MM-DD&seed=N` answers a portrait PNG drawn here: a gradient whose hue
 * comes from the date and the seed, so one day gives one picture and each seed another.
 * The app reaches it through the system property `melsanix.wallpaper.base` = [baseUrl].
 */
class WallpaperStubServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/wallpaper") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&')
                .mapNotNull { it.split('=', limit = 2).takeIf { p -> p.size == 2 } }
                .associate { (k, v) -> k to v }
            val date = runCatching { LocalDate.parse(query["date"]) }.getOrNull()
            val seed = query["seed"]?.toIntOrNull()
            if (ex.requestMethod != "GET" || date == null || seed == null) {
                ex.sendResponseHeaders(400, -1)
            } else {
                val body = gradientPng(WIDTH, HEIGHT, Math.floorMod("$date#$seed".hashCode(), 360).toFloat())
                ex.responseHeaders.add("Content-Type", "image/png")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        private const val WIDTH = 90
        private const val HEIGHT = 160

        /** RGB PNG, bright [hue] at the top fading to a dark shade of it at the bottom. */
        fun gradientPng(width: Int, height: Int, hue: Float): ByteArray {
            val raw = ByteArrayOutputStream()
            for (y in 0 until height) {
                raw.write(0) // filter: none
                for (x in 0 until width) {
                    val value = 0.95f - 0.7f * y / height
                    val rgb = hsv(hue + 20f * x / width, 0.65f, value)
                    raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF)
                }
            }
            val idat = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
            chunk(out, "IDAT", idat.toByteArray())
            chunk(out, "IEND", ByteArray(0))
            return out.toByteArray()
        }

        private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            val crc = CRC32().apply { update(typeBytes); update(data) }
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(typeBytes)
            out.write(data)
            out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }

        private fun hsv(hue: Float, s: Float, v: Float): Int {
            val h = ((hue % 360f) + 360f) % 360f / 60f
            val c = v * s
            val x = c * (1 - kotlin.math.abs(h % 2 - 1))
            val (r, g, b) = when (h.toInt()) {
                0 -> Triple(c, x, 0f)
                1 -> Triple(x, c, 0f)
                2 -> Triple(0f, c, x)
                3 -> Triple(0f, x, c)
                4 -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
            val m = v - c
            fun byte(f: Float) = ((f + m) * 255).toInt().coerceIn(0, 255)
            return (byte(r) shl 16) or (byte(g) shl 8) or byte(b)
        }
    }
}
