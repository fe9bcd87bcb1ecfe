/*
 * Robolectric tests of theme settings and wallpaper choice. A value written through the app's
 * shared ThemePrefs must be read back by a newly built ThemePrefs, which stands in for a restart.
 * resolveCurrentWallpaperFile is checked as a pure function over temporary files of chosen sizes.
 * The daily wallpaper is fetched from a WallpaperStubServer named by a system property. Because
 * the DataStore outlives each test, tests that write to it restore or clear what they change.
 */
package com.melsanix.mobile.ui.theme

import com.melsanix.mobile.MelsanixApp
import com.melsanix.mobile.data.ThemePrefs
import com.melsanix.mobile.data.VisualTheme
import com.melsanix.mobile.data.WallpaperMode
import com.melsanix.mobile.data.resolveCurrentWallpaperFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.WallpaperStubServer
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ThemePrefsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun settingIsKeptAfterRestart() = runBlocking {
        val app = MelsanixApp.instance
        app.themePrefs.setVisualTheme(VisualTheme.Canvas)
        app.themePrefs.setGlassTint(0.7f)

        // A second ThemePrefs over the same app reads the same process-wide store, so it sees
        // values the first one wrote.
        val restarted = ThemePrefs(app).flow.first()
        assertEquals(VisualTheme.Canvas, restarted.visualTheme)
        assertEquals(0.7f, restarted.glassTint)
        // DataStore keeps one instance per process, so the stores outlive a test: put the theme back.
        app.themePrefs.setVisualTheme(VisualTheme.Classic)
    }

    @Test
    fun currentWallpaperFallsBackFromStoredToPinnedToDaily() {
        // Files are filled with zero bytes of the given size. The asserts below treat 80 bytes as
        // too small and 200 as usable.
        fun file(name: String, bytes: Int) = tmp.newFile(name).apply { writeBytes(ByteArray(bytes)) }
        val custom = file("custom.png", 200)
        val pin = file("pin.png", 200)
        val daily = file("daily.png", 200)
        val tiny = file("tiny.png", 80)
        // Never created, so it stands for a stored path whose file is gone.
        val missing = File(tmp.root, "missing.png")

        // A usable stored path wins whatever the mode.
        assertEquals(custom, resolveCurrentWallpaperFile(custom.path, WallpaperMode.Daily, pin, daily))
        // An unusable stored path (too small or gone) gives way to the mode's own file.
        assertEquals(pin, resolveCurrentWallpaperFile(tiny.path, WallpaperMode.Pinned, pin, daily))
        assertEquals(daily, resolveCurrentWallpaperFile(missing.path, WallpaperMode.Daily, pin, daily))
        // Pinned and Custom fall back to the daily file; Daily never shows the pin.
        assertEquals(daily, resolveCurrentWallpaperFile(null, WallpaperMode.Custom, missing, daily))
        // In Daily mode a missing daily file gives null even though a valid pin exists.
        assertNull(resolveCurrentWallpaperFile(null, WallpaperMode.Daily, pin, missing))
    }

    @Test
    fun dailyWallpaperIsFetchedFromTheServer() = runBlocking {
        val prefs = MelsanixApp.instance.themePrefs
        // Clearing first means ensureDailyWallpaper has to fetch rather than reuse an earlier
        // file.
        prefs.clearWallpaper()
        WallpaperStubServer().use { server ->
            System.setProperty("melsanix.wallpaper.base", server.baseUrl)
            try {
                prefs.ensureDailyWallpaper(true)
                val daily = File(prefs.flow.first().wallpaperPath!!)
                // LocalDate.toString gives the ISO form yyyy-MM-dd, which the file name must
                // contain.
                assertTrue(daily.name.contains(LocalDate.now().toString()))
                assertEquals(0x89.toByte(), daily.readBytes()[0])

                // Rolling must report success, store a new path and delete the previous day's
                // file.
                assertTrue(prefs.rollNewDailyWallpaper())
                val rolled = prefs.flow.first().wallpaperPath!!
                assertNotEquals(daily.path, rolled)
                assertFalse(daily.exists())
            } finally {
                System.clearProperty("melsanix.wallpaper.base")
            }
        }
        // Without a server set, nothing is fetched.
        assertFalse(prefs.rollNewDailyWallpaper())
    }
}
