package com.melsanix.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AcrStubServer
import stubs.BackupStubServer
import stubs.BiliStubServer
import stubs.LlmStubServer
import stubs.ReleaseStubServer
import stubs.WallpaperStubServer

/**
 * The README's start command: does the phone's part and no more. It starts the stub servers,
 * points the app at them, starts MainActivity under Robolectric and carries out the steps given in
 * -Dmelsanix.steps, separated by ';': `tap:TEXT` (taps the first node showing TEXT, or an icon described by TEXT), `type:TEXT`
 * (types into the focused field), `taps:N:TEXT`, `back`, `restart`, `scroll:TEXT`,
 * `press:MS`, `dtap`, `drag:DY:TEXT`, `wait:MS`. After the start and after each step it prints
 * the texts on the screen (and those that came and went since the last step) and writes a PNG of the screen into -Dmelsanix.shots.
 */
@RunWith(RobolectricTestRunner::class)
// PacedAudioTrack: a track plays for its length (Robolectric's own audio output counts all it is given as played at once).
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [PacedAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The stand-ins for the servers the app talks to, on this machine; the settings point the app at them.
        // -Dcatalog=FILE serves another catalogue (the stub's JSON shape) in place of stubs/bili-catalog.json.
        val catalog = System.getProperty("melsanix.stub.catalog").orEmpty().ifBlank { null }?.let { File(it).readText() }
        val bili = BiliStubServer(catalog ?: BiliStubServer.loadCatalog()).start().install()
        // Tracks of two minutes (the tests keep the stub's three seconds).
        System.setProperty("melsanix.stub.seconds", System.getProperty("melsanix.stub.seconds") ?: "120")
        val release = ReleaseStubServer().also { System.setProperty("melsanix.update.base", it.baseUrl) }
        val wallpaper = WallpaperStubServer().also { System.setProperty("melsanix.wallpaper.base", it.baseUrl) }
        val backup = BackupStubServer().also { System.setProperty("melsanix.backup.base", it.baseUrl) }
        // The AI stand-ins have no app setting: a step types "{llm}" / "{acr}" for their addresses.
        val llm = LlmStubServer(catalog ?: BiliStubServer.loadCatalog()).also { System.setProperty("melsanix.stub.llm", it.baseUrl) }
        val acr = AcrStubServer(catalogJson = catalog ?: BiliStubServer.loadCatalog()).also { System.setProperty("melsanix.stub.acr", it.host) }
        try {
            run()
        } finally {
            listOf(bili, release, wallpaper, backup, llm, acr).forEach { it.close() }
        }
    }

    private fun run() {
        val steps = System.getProperty("melsanix.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val shots = File(System.getProperty("melsanix.shots") ?: "target/screens").apply { mkdirs() }
        settle(1500)
        show(0, "start", shots)
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                // Scrolled into view first (a row past the screen's edge takes no touch).
                "tap" -> rule.onAllNodes(hasText(arg, substring = true) or hasContentDescription(arg), useUnmergedTree = true)[0]
                    .also { runCatching { it.performScrollTo() } }.performClick()
                "type" -> rule.onNode(isFocused()).performTextInput(
                    arg.replace("{llm}", System.getProperty("melsanix.stub.llm")).replace("{acr}", System.getProperty("melsanix.stub.acr")),
                )
                // The keyboard's action key (search, send) in the focused field.
                "ime" -> rule.onNode(isFocused()).performImeAction()
                // `grant:PERMISSION` is the user allowing it in the system's dialog.
                "grant" -> shadowOf(rule.activity.application).grantPermissions(arg)
                // `pick:FILE` is the user choosing FILE in the system's picker that the app opened last.
                "pick" -> shadowOf(rule.activity).run {
                    receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg))))
                }
                // On the window in front (a sheet's or dialog's), as the system's back key goes.
                "back" -> rule.runOnUiThread { frontWindows().lastOrNull()?.let { front -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { front.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } } ?: rule.activity.onBackPressedDispatcher.onBackPressed() }
                // The activity is built anew (the app and its stores stay, as after a restart from the launcher).
                "restart" -> rule.activityRule.scenario.recreate()
                // `taps:N:TEXT` taps TEXT N times in quick succession.
                "taps" -> repeat(arg.substringBefore(':').toInt()) {
                    rule.onAllNodesWithText(arg.substringAfter(':'), substring = true, useUnmergedTree = true)[0].performClick()
                    settle(100)
                }
                // Scrolls the list holding TEXT until it shows it.
                "scroll" -> rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.firstOrNull { i ->
                    runCatching { rule.onAllNodes(hasScrollAction())[i].performScrollToNode(hasText(arg, substring = true)) }.isSuccess
                } ?: error("no list shows $arg")
                // `press:MS` holds a finger low in the middle of the screen for MS ms (the screen is shown while held).
                "press" -> {
                    rule.onRoot().performTouchInput { down(Offset(centerX, height * 0.7f)) }
                    settle(arg.toLong())
                    show(i + 1, "$step (held)", shots)
                    rule.onRoot().performTouchInput { up() }
                }
                // Two quick taps on the middle of the screen.
                "dtap" -> rule.onRoot().performTouchInput { doubleClick(center) }
                // `drag:DY:TEXT` long-presses the row showing TEXT and moves it DY dp down (negative: up).
                "drag" -> rule.onAllNodesWithText(arg.substringAfter(':'), substring = true)[0].performTouchInput {
                    down(center)
                    advanceEventTime(1000)
                    repeat(8) { moveBy(Offset(0f, arg.substringBefore(':').toFloat().dp.toPx() / 8)) }
                    up()
                }
                "wait" -> Unit
                else -> error("unknown step: $step")
            }
            settle(arg.takeIf { step.startsWith("wait") }?.toLongOrNull() ?: 800)
            show(i + 1, step, shots)
        }
    }

    /** Lets the UI and the background work (network, player) run for about [ms] milliseconds. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        var polled = last
        val looperAhead = SystemClock.uptimeMillis() - last
        // The looper's clock follows the wall clock, so a track plays for as long as it lasts.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(5)
            val step = (System.currentTimeMillis() - last).coerceAtLeast(1)
            last += step
            rule.mainClock.advanceTimeBy(step)
            // Reading the screen lets the looper run on by a frame or so: the wall clock catches up with it first.
            val behind = (last + looperAhead - SystemClock.uptimeMillis()).coerceAtLeast(0)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(behind))
            // Every 100 ms the texts are noted, so that a short message (a snackbar) is reported too.
            if (last - polled >= 100) meanwhile += screenTexts().also { polled = last }
        }
        rule.waitForIdle()
    }

    private val meanwhile = LinkedHashSet<String>()
    private var shown = emptySet<String>()

    private fun screenTexts() = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { texts(it) }

    private fun show(index: Int, step: String, shots: File) {
        val texts = screenTexts()
        println("== step $index: $step")
        println(texts.joinToString(" | "))
        // The player's own items (a track handed on by 无缝播放 waits after the current one).
        MelsanixApp.instance.playerEngine.player.run {
            if (mediaItemCount > 0) println("(player: ${(0 until mediaItemCount).joinToString { getMediaItemAt(it).mediaMetadata.title.toString() }}; item ${currentMediaItemIndex + 1}, ${if (isPlaying) "playing" else "not playing"} at ${currentPosition / 1000} s)")
        }
        val brief = meanwhile - shown - texts.toSet()
        if (brief.isNotEmpty()) println("(shown meanwhile: ${brief.joinToString(" | ")})")
        phoneAudioAndWindow()?.let(::println)
        meanwhile.clear()
        shown = texts.toSet()
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The windows in front (sheets, dialogs, menus) over the screen, where they sit on it.
            Canvas(bitmap).let { canvas -> frontWindows().forEach { drawWindow(canvas, it) } }
            val file = File(shots, "step-%02d.png".format(index))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("(screen: $file)")
        }.onFailure { println("(no screenshot: ${it.message})") }
    }

    /** What the app set on the phone: the effects the engine put on the player's session, the player's volume, the window's brightness. */
    private fun phoneAudioAndWindow(): String? {
        val engine = MelsanixApp.instance.playerEngine
        val effects = listOfNotNull(engine.boost, engine.effect).map { e ->
            val value = when (e) {
                is LoudnessEnhancer -> "target gain ${e.targetGain} mB"
                is BassBoost -> "strength ${e.roundedStrength}"
                is Virtualizer -> "strength ${e.roundedStrength}"
                is Equalizer -> "band levels ${(0 until e.numberOfBands).map { e.getBandLevel(it.toShort()) }} mB"
                else -> ""
            }
            "${e.javaClass.simpleName} (${if (e.enabled) "on" else "off"}) $value"
        }
        val player = engine.player
        val brightness = rule.activity.window.attributes.screenBrightness
        if (effects.isEmpty() && player.volume == 1f && brightness < 0f) return null
        return "(audio effects: ${effects.joinToString("; ").ifEmpty { "none" }}; player: audio session ${player.audioSessionId}, " +
            "volume ${player.volume}; window brightness: ${if (brightness < 0f) "the system's" else brightness})"
    }

    /** The windows shown over the activity's, back to front. */
    private fun frontWindows(): List<View> = WindowManagerGlobal.getInstance().windowViews
        .let { all -> all.drop(all.indexOf(rule.activity.window.decorView) + 1) }.filter { it.isShown }

    private fun drawWindow(canvas: Canvas, front: View) {
        val lp = front.layoutParams as? WindowManager.LayoutParams
        if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
        val at = IntArray(2).also { front.getLocationOnScreen(it) }
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        front.draw(canvas)
        canvas.restore()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "<$it>" }
}
