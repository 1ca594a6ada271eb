/*
 * Builds the app's screen graph: a fading NavHost whose routes show each screen and turn its
 * callbacks into navigation. Battle routes carry mode and stage in the path, while free-play
 * settings chosen on the setup screen are held in the remembered `free` state, which the battle
 * route reads when it builds its setup. When a battle ends, `record` folds the outcome and battle
 * totals into the stored save through `graph.store.update`. `toHome` returns to home by popping
 * back to it, or rebuilds the stack when home is absent.
 */
package com.soltazo.tidefort.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.soltazo.tidefort.AppGraph
import com.soltazo.tidefort.R
import com.soltazo.tidefort.data.SaveData
import com.soltazo.tidefort.game.Battle
import com.soltazo.tidefort.game.BattleSetup
import com.soltazo.tidefort.game.Beach
import com.soltazo.tidefort.game.Campaign
import com.soltazo.tidefort.game.Cause
import com.soltazo.tidefort.game.FreePlay
import com.soltazo.tidefort.game.TeamSetup
import com.soltazo.tidefort.ui.screens.BattleScreen
import com.soltazo.tidefort.ui.screens.CampaignScreen
import com.soltazo.tidefort.ui.screens.HomeScreen
import com.soltazo.tidefort.ui.screens.Mode
import com.soltazo.tidefort.ui.screens.Outcome
import com.soltazo.tidefort.ui.screens.SetupScreen
import com.soltazo.tidefort.ui.screens.SettingsScreen
import com.soltazo.tidefort.ui.screens.StatsScreen
import com.soltazo.tidefort.ui.screens.TitleScreen
import com.soltazo.tidefort.ui.screens.starsFor
import kotlin.random.Random

/** Screen graph. Battle routes reconstruct the [BattleSetup] from (mode, stage). */
@Composable
fun AppRoot(graph: AppGraph, save: SaveData) {
    val nav = rememberNavController()
    var free by remember { mutableStateOf<FreePlay?>(null) }
    // Computed once and remembered, so it stays true for this composition even after the first
    // battle changes the save; it is true only when coaching is unfinished and no battle has been
    // counted.
    val firstRun = remember { !save.coachDone && save.stats.battles == 0 }

    // Screens below read reduce-motion and sound from these locals rather than taking them as
    // parameters.
    CompositionLocalProvider(
        LocalReduceMotion provides save.settings.reduceMotion,
        LocalSound provides graph.sound,
    ) {
        NavHost(
            nav, startDestination = Routes.TITLE,
            enterTransition = { fadeIn(tween(260)) },
            exitTransition = { fadeOut(tween(200)) },
            popEnterTransition = { fadeIn(tween(260)) },
            popExitTransition = { fadeOut(tween(200)) },
        ) {
            composable(Routes.TITLE) {
                TitleScreen(graph) {
                    // Title is removed from the back stack so back from home exits rather than
                    // returning to it; on a first run, stage 1 is then pushed on top, so leaving
                    // that battle lands on home.
                    nav.navigate(Routes.HOME) { popUpTo(Routes.TITLE) { inclusive = true } }
                    if (firstRun) nav.navigate(Routes.battle(Mode.CAMPAIGN, 1))
                }
            }
            composable(Routes.HOME) {
                HomeScreen(
                    graph, save,
                    onPlay = { nav.navigate(Routes.battle(Mode.CAMPAIGN, save.nextStage)) },
                    onCampaign = { nav.navigate(Routes.CAMPAIGN) },
                    onSkirmish = { nav.navigate(Routes.setup(false)) },
                    onParty = { nav.navigate(Routes.setup(true)) },
                    onHowTo = { nav.navigate(Routes.battle(Mode.PRACTICE, 1)) },
                    onStats = { nav.navigate(Routes.STATS) },
                    onSettings = { nav.navigate(Routes.SETTINGS) },
                )
            }
            composable(Routes.CAMPAIGN) {
                CampaignScreen(
                    save, { nav.popBackStack() },
                    onPlay = { s -> nav.navigate(Routes.battle(Mode.CAMPAIGN, s)) },
                )
            }
            composable(
                Routes.SETUP,
            ) { entry ->
                val party = entry.arguments?.getString("party") == "true"
                // `party` is true only for the exact string "true". `onStart` stores the chosen
                // settings in `free` before navigating, because the battle route reads them from
                // there; free play passes stage 0.
                SetupScreen(
                    party, onBack = { nav.popBackStack() },
                    onStart = { fp ->
                        free = fp
                        nav.navigate(Routes.battle(if (party) Mode.PARTY else Mode.SKIRMISH, 0))
                    },
                )
            }
            composable(Routes.BATTLE) { entry ->
                val mode = runCatching {
                    // `valueOf` throws on a missing or unknown name, so `runCatching` falls back
                    // to CAMPAIGN.
                    Mode.valueOf(entry.arguments?.getString("mode") ?: "")
                }.getOrDefault(Mode.CAMPAIGN)
                // A missing or non-numeric stage becomes 1.
                val stage = entry.arguments?.getString("stage")?.toIntOrNull() ?: 1
                // Captures the current free-play settings for the setup lambda below.
                val fp = free
                val title = when (mode) {
                    Mode.CAMPAIGN -> "${stringResource(R.string.stage_n, stage)}  ·  " +
                        stringResource(stageName(stage))
                    Mode.PRACTICE -> stringResource(R.string.practice)
                    Mode.SKIRMISH -> stringResource(R.string.skirmish)
                    Mode.PARTY -> stringResource(R.string.pass_and_play)
                }
                // Only campaign stages before the last get a next action; with 10 stages, stage 9
                // moves to 10 and stage 10 gets null. `popUpTo(Routes.HOME)` drops the finished battle
                // but keeps home below it.
                val next = if (mode == Mode.CAMPAIGN && stage < Campaign.stages.size) ({
                    nav.navigate(Routes.battle(Mode.CAMPAIGN, stage + 1)) {
                        popUpTo(Routes.HOME)
                    }
                }) else null
                // A lambda rather than a value, so each call builds a fresh setup; practice always
                // reuses stage 1's setup.
                val setup: () -> BattleSetup = {
                    when (mode) {
                        Mode.CAMPAIGN -> Campaign.stage(stage).setup()
                        Mode.PRACTICE -> Campaign.stage(1).setup()
                        else -> {
                            // When no settings were stored, a default of one human and one CPU
                            // team is used.
                            val s = fp ?: FreePlay(
                                listOf(
                                    TeamSetup(0, cpu = false),
                                    TeamSetup(1, cpu = true),
                                ),
                                3, Beach.COVE, 1, 45, 7,
                            )
                            // Each call takes a new random seed, so a rematch with the same
                            // settings still gets a different seed.
                            s.copyWithSeed().setup()
                        }
                    }
                }
                // Rematch navigates to the same mode and stage, so the setup lambda runs again.
                BattleScreen(
                    graph, save, mode, stage, setup, title,
                    onEnd = { o, b -> record(graph, mode, stage, o, b) },
                    onHome = { nav.toHome() },
                    onNext = next,
                    onRematch = {
                        nav.navigate(Routes.battle(mode, stage)) { popUpTo(Routes.HOME) }
                    },
                )
            }
            composable(Routes.STATS) {
                StatsScreen(save, { nav.popBackStack() })
            }
            composable(Routes.SETTINGS) {
                // Replaying the intro clears `coachDone` and starts practice; ending that practice
                // battle sets it back to true in `record`.
                SettingsScreen(
                    graph, save, { nav.popBackStack() },
                    onReplayIntro = {
                        graph.store.update { it.copy(coachDone = false) }
                        nav.navigate(Routes.battle(Mode.PRACTICE, 1))
                    },
                )
            }
        }
    }
}

/** Same free-play settings with a fresh random seed. */
private fun FreePlay.copyWithSeed(): FreePlay =
    FreePlay(teams, figures, beach, tideStrength, turnSeconds, Random.nextInt(1, 1_000_000))

fun NavHostController.toHome() {
    // Pops to an existing home entry and keeps it; if home is not on the stack, the call returns
    // false and the whole stack is cleared before home is opened.
    if (!popBackStack(Routes.HOME, false)) {
        navigate(Routes.HOME) { popUpTo(0) }
    }
}

private fun record(graph: AppGraph, mode: Mode, stage: Int, o: Outcome, b: Battle) {
    // The player's team is the first non-CPU team, or the first team when every team is CPU.
    val me = b.teams.firstOrNull { !it.setup.cpu } ?: b.teams[0]
    graph.store.update { s ->
        val st = s.stats
        val party = mode == Mode.PARTY
        // Stars are only raised, never lowered: with 2 stored for a stage, 3 replaces them while 1
        // leaves the map unchanged.
        val newStars = if (mode == Mode.CAMPAIGN) {
            val g = starsFor(o, stage)
            if (g > (s.stars[stage] ?: 0)) s.stars + (stage to g) else s.stars
        } else s.stars
        // Once true it stays true; any practice battle or campaign stage 1 battle also sets it.
        val coach = s.coachDone || mode == Mode.PRACTICE
            || (mode == Mode.CAMPAIGN && stage == 1)
        // Party games add only to `partyGames` and to the KO and player totals, never to battles,
        // wins or `recent`. KO counts cover every down in the battle, while figures lost, damage
        // and sand count only the player's team. `recent` keeps the last 12 results as 1 or 0, so
        // a 13th result drops the oldest. Longest shot and biggest hit keep the larger of the
        // stored and new values.
        s.copy(
            stars = newStars,
            coachDone = coach,
            stats = st.copy(
                battles = st.battles + if (party) 0 else 1,
                wins = st.wins + if (o.won && !party) 1 else 0,
                campaignWins = st.campaignWins + if (mode == Mode.CAMPAIGN && o.won) 1 else 0,
                skirmishWins = st.skirmishWins + if (mode == Mode.SKIRMISH && o.won) 1 else 0,
                partyGames = st.partyGames + if (party) 1 else 0,
                blastKos = st.blastKos + b.downs.count { it.cause == Cause.BLAST },
                waterKos = st.waterKos + b.downs.count { it.cause == Cause.WATER },
                fallKos = st.fallKos + b.downs.count { it.cause == Cause.FALL },
                figuresLost = st.figuresLost + me.figures.count { !it.alive },
                damage = st.damage + me.damageDealt,
                sandSculpted = st.sandSculpted + me.sandBuilt.toInt(),
                longestShot = maxOf(st.longestShot, b.longestShot.toInt()),
                biggestHit = maxOf(st.biggestHit, b.biggestHit),
                recent = if (party) st.recent
                else (st.recent + if (o.won) 1 else 0).takeLast(12),
            ),
        )
    }
}
