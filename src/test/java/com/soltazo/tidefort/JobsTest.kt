/*
 * Drives MainActivity under Robolectric on a landscape w820dp by h420dp screen, tapping through
 * the UI by its English, and later Portuguese, texts and descriptions. Each test first calls
 * toHome, which waits for the title, takes manual control of the compose clock, enters the
 * first-run stage, pauses and returns home. From then on, time moves only through advance, so
 * every tap is followed by a chosen step. Checks read the semantics tree, the store held by
 * rule.activity.graph, or the save file on disk.
 */
package com.soltazo.tidefort

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The jobs as MainActivity and AppRoot join them, reached by taps from the title. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h420dp")
class JobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Steps the paused compose clock, 2 s by default, letting screen transitions and battle frames
     * run.
     */
    private fun advance(ms: Long = 2_000) = rule.mainClock.advanceTimeBy(ms)

    /** A first run starts stage 1; pausing it and choosing Home lands on the home screen. */
    private fun toHome() {
        // This wait runs with the clock still advancing automatically, for up to 10 s until the
        // title text appears.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tap to begin").fetchSemanticsNodes().isNotEmpty() }
        // From here, nothing animates unless advance is called.
        rule.mainClock.autoAdvance = false
        // On a first run, tapping the title opens stage 1, which is then paused so Home can be
        // chosen.
        rule.onRoot().performClick(); advance(3_000)
        rule.onNodeWithContentDescription("Pause").performClick(); advance(500)
        rule.onNodeWithText("Home").performClick(); advance(3_000)
    }

    @Test fun skirmishIsSetUpAndOpensItsBattleWithTheWeaponTray() {
        toHome()
        rule.onNodeWithText("Skirmish").performClick(); advance()
        rule.onNodeWithText("Start battle").performClick(); advance(4_000)
        rule.onNodeWithContentDescription("Skirmish").assertExists()
        rule.onNodeWithContentDescription("Coconut").assertExists()
    }

    @Test fun aCpuSkirmishIsPlayedToItsOutcomeAndRecordedInStats() {
        toHome()
        rule.onNodeWithText("Skirmish").performClick(); advance()
        // The first "CPU" pill belongs to crew 0, the player crew, so both crews become CPU-run
        // and the battle plays itself. The "1" then sets one figure per crew.
        rule.onAllNodesWithText("CPU")[0].performClick()
        rule.onNodeWithText("1").performClick()
        rule.onNodeWithText("Start battle").performClick()
        var chunks = 0
        // The loop steps 5 s at a time until Rematch appears, at most 120 steps or 600 s of game
        // time. The post-increment counts only when Rematch is still missing.
        while (rule.onAllNodesWithText("Rematch").fetchSemanticsNodes().isEmpty() && chunks++ < 120) advance(5_000)
        rule.onNodeWithText("Home").performClick(); advance(3_000)
        rule.onNodeWithContentDescription("Stats").performClick(); advance()
        rule.onNodeWithText("Battles").assertExists()
        // The finished CPU skirmish must raise the saved battle count from 0 to exactly 1.
        assertTrue(rule.activity.graph.store.data.value?.stats?.battles == 1)
    }

    @Test fun replayIntroClearsCoachingAndStartsPractice() {
        toHome()
        rule.onNodeWithContentDescription("Settings").performClick(); advance()
        rule.onNodeWithText("Replay intro").performClick(); advance(3_000)
        rule.onNodeWithContentDescription("Practice").assertExists()
        rule.onNodeWithText("Drag to aim and set power, then let go to fire.").assertExists()
        // Replaying the intro must leave coachDone false in the store and open Practice with the
        // first coaching hint.
        assertTrue(rule.activity.graph.store.data.value?.coachDone == false)
    }

    @Test fun theCampaignListPlaysTheOpenStage() {
        toHome()
        rule.onNodeWithText("Campaign").performClick(); advance()
        rule.onNodeWithText("Choose a mission").assertExists()
        rule.onNodeWithText("Play").performClick(); advance(3_000)
        rule.onNodeWithContentDescription("Stage 1  ·  First Castle").assertExists()
    }

    @Test fun aSettingsChangeIsWrittenToTheSave() {
        toHome()
        rule.onNodeWithContentDescription("Settings").performClick(); advance()
        rule.onNodeWithText("Sound effects").performClick(); advance()
        // This is the save file under the activity's filesDir. It is polled on wall-clock time,
        // every 50 ms for up to 5 s, because the paused compose clock does not govern the disk.
        val file = File(rule.activity.filesDir, "tidefort_save.json")
        val deadline = System.currentTimeMillis() + 5_000
        while (!(file.exists() && file.readText().contains("\"sfx\":false")) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(file.readText().contains("\"sfx\":false"))
        assertTrue(rule.activity.graph.store.data.value?.settings?.sfx == false)
    }

    @Test fun portuguesePickedInSettingsShowsOnEveryScreenAndStaysUntilEnglishIsPicked() {
        toHome()
        rule.onNodeWithContentDescription("Settings").performClick(); advance()
        // The language button shows the current locale's label, here "English".
        rule.onNodeWithText("English").performClick(); advance()
        rule.onNodeWithText("Português (Brasil)").performClick(); advance(3_000)
        rule.onNodeWithText("Efeitos sonoros").assertExists()
        rule.onNodeWithContentDescription("Voltar").performClick(); advance()
        rule.onNodeWithText("Missões").performClick(); advance()
        rule.onNodeWithText("Jogar").performClick(); advance(3_000)
        rule.onNodeWithContentDescription("Fase 1  ·  Primeiro Castelo").assertExists()
        // A second launch of MainActivity must resolve R.string.home in Portuguese, showing that
        // the override outlives the activity that set it.
        ActivityScenario.launch(MainActivity::class.java).use { s -> s.onActivity { assertEquals("Início", it.getString(R.string.home)) } }
        rule.onNodeWithContentDescription("Pausar").performClick(); advance(500)
        rule.onNodeWithText("Início").performClick(); advance(3_000)
        rule.onNodeWithContentDescription("Configurações").performClick(); advance()
        rule.onNodeWithText("Português (Brasil)").performClick(); advance()
        // Several nodes read "English" here, and onNodeWithText would fail on more than one match,
        // so the last match is tapped.
        rule.onAllNodesWithText("English").onLast().performClick(); advance(3_000)
        rule.onNodeWithText("Sound effects").assertExists()
    }
}
