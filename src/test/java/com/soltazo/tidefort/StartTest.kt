/*
 * Launches MainActivity, saves the drawn title screen as target/start-screen.png, then checks that
 * one tap reaches stage 1. The screen is drawn on the UI thread into a bitmap of the window's full
 * size. The file must hold over 1000 bytes.
 */
package com.soltazo.tidefort

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: opens MainActivity and saves its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun titleShowsAndAFirstRunTapGoesToStageOne() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tap to begin").fetchSemanticsNodes().isNotEmpty() }
        val root = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The decor view must be drawn on the UI thread.
        rule.runOnUiThread { root.draw(Canvas(shot)) }
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The battle's frame loop never idles, so from here the test moves the clock itself.
        rule.mainClock.autoAdvance = false
        // After this tap, the clock is stepped 3 s by hand.
        rule.onRoot().performClick()
        rule.mainClock.advanceTimeBy(3_000)
        assertTrue(rule.onAllNodesWithText("Stage 1", substring = true).fetchSemanticsNodes().isNotEmpty())
        assertTrue(File("target/start-screen.png").length() > 1000)
    }
}
