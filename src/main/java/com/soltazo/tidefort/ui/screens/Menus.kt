/*
 * Builds the menu screens in Compose: an animated title splash, the home menu, the tile used in
 * the home dock, and a shared top bar. The title screen runs a one-shot intro in a LaunchedEffect
 * that drives several Animatables, while the canvas and the letter row read those values on every
 * frame. A `ready` flag decides what a tap on the title does and forces the drawn scene to its
 * finished state. The home screen reads SaveData for the star count and the next stage, and its
 * buttons only invoke the caller's lambdas.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.tidefort.AppGraph
import com.soltazo.tidefort.R
import com.soltazo.tidefort.audio.Bed
import com.soltazo.tidefort.audio.Sfx
import com.soltazo.tidefort.data.SaveData
import com.soltazo.tidefort.game.Beach
import com.soltazo.tidefort.game.Campaign
import com.soltazo.tidefort.ui.Board
import com.soltazo.tidefort.ui.Chip
import com.soltazo.tidefort.ui.InkTitle
import com.soltazo.tidefort.ui.RoundToy
import com.soltazo.tidefort.ui.ToyButton
import com.soltazo.tidefort.ui.beachName
import com.soltazo.tidefort.ui.drawBeach
import com.soltazo.tidefort.ui.LocalReduceMotion
import com.soltazo.tidefort.ui.LocalSound
import com.soltazo.tidefort.ui.reveal
import com.soltazo.tidefort.ui.rememberClock
import com.soltazo.tidefort.ui.BeachBackdrop
import com.soltazo.tidefort.ui.stageName
import com.soltazo.tidefort.ui.theme.Shore
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Blends a color toward white by linear interpolation: amount 0 keeps the color, 1 gives pure
 * white, and 0.5 lands halfway between them.
 */
private val tint: (Color, Float) -> Color = { color, amount -> lerp(color, Color.White, amount) }

// ───── Title ─────

@Composable
fun TitleScreen(graph: AppGraph, onDone: () -> Unit) {
    val reduceMotion = LocalReduceMotion.current
    val sound = LocalSound.current
    val time = rememberClock(false)
    // Every Animatable here runs from 0 to 1. With reduce motion they start at 1, and ready starts
    // true, so the scene renders finished from the first frame.
    val sunY = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val flagPop = remember { Animatable(if (reduceMotion) 1f else 0f) }
    val wave = remember { Animatable(0f) }
    // Eight letter animations are created. Characters of the app name past the eighth have no
    // Animatable and show fully through the getOrNull fallback below.
    val letters = remember { List(8) { Animatable(if (reduceMotion) 1f else 0f) } }
    var ready by remember { mutableStateOf(reduceMotion) }

    // Keyed on Unit, so it runs once per entry into composition. The menu bed starts before the
    // reduce-motion check, so it plays in both modes.
    LaunchedEffect(Unit) {
        graph.sound.bed(Bed.MENU)
        if (reduceMotion) return@LaunchedEffect
        delay(250)
        sound?.play(Sfx.BUILD, 0.9f)
        // animateTo suspends, so the sun finishes its 900 ms rise before the turn sound plays and
        // the flag and letters start.
        sunY.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        sound?.play(Sfx.TURN)
        // The flag and letters run in child coroutines, so they animate together while this
        // coroutine moves on to the delays below.
        launch { flagPop.animateTo(1f, spring(0.45f, 260f)) }
        letters.forEachIndexed { i, a ->
            // Letters drop in one after another
            launch {
                // Letter i waits i × 70 ms after the sunrise; for example, letter 7 starts 490 ms
                // in.
                delay(i * 70L)
                a.animateTo(1f, spring(0.5f, 400f))
            }
        }
        // The tide sound plays 520 ms after the letters start, and ready flips 500 ms after the
        // wave starts, so ready can become true while the wave is still moving.
        delay(520)
        sound?.play(Sfx.TIDE)
        launch { wave.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
        delay(500)
        ready = true
    }

    val appName = stringResource(R.string.app_name).uppercase()
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                if (ready) onDone() else {
                    ready = true
                    graph.sound.play(Sfx.TAP)
                }
            }
    ) {
        // Once ready, the sun and flag values passed in are raised to at least 1, so a skipped
        // intro draws the finished scene. The wave keeps its live animated value.
        Canvas(Modifier.fillMaxSize()) {
            drawBeach(
                time.value, Beach.COVE, true, 0.5f,
                if (ready && sunY.value < 1f) 1f else sunY.value,
                if (ready) 1f.coerceAtLeast(flagPop.value) else flagPop.value,
                wave.value,
            )
        }
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row {
                appName.forEachIndexed { i, ch ->
                    val a = if (ready) 1f else letters.getOrNull(i)?.value ?: 1f
                    Box(
                        Modifier.graphicsLayer {
                            // Only alpha is clamped; translation and rotation use the raw value,
                            // so spring overshoot past 1 bounces a letter slightly beyond its
                            // rest. At a = 0 a letter sits 90 dp above and is tilted 16°; at 0.5
                            // it is 45 dp above and tilted 8°.
                            alpha = a.coerceIn(0f, 1f)
                            translationY = (1f - a) * -90.dp.toPx()
                            // Even and odd letters tilt in opposite directions.
                            rotationZ = (1f - a) * (if (i % 2 == 0) -16f else 16f)
                        }
                    ) {
                        InkTitle(
                            text = ch.toString(),
                            style = MaterialTheme.typography.displayLarge.copy(fontSize = MaterialTheme.typography.displayLarge.fontSize * 1.25f),
                            color = if (i < 4) Shore.coral else Shore.sun,
                            strokeWidth = 4.dp
                        )
                    }
                }
            }
            InkTitle(
                text = stringResource(R.string.tagline),
                style = MaterialTheme.typography.headlineMedium,
                strokeWidth = 2.5.dp
            )
        }
        if (ready) {
            // Scale swings between 0.95 and 1.05; sin(time × 4) completes a cycle about every 1.57
            // clock units.
            val pulse = 1f + sin(time.value * 4f) * 0.05f
            Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 22.dp).graphicsLayer {
                scaleX = pulse; scaleY = pulse
            }) {
                Chip(stringResource(R.string.tap_to_begin), fill = Shore.sandLight)
            }
        }
    }
}

// ───── Home ─────

@Composable
fun HomeScreen(
    graph: AppGraph,
    save: SaveData,
    onPlay: () -> Unit,
    onCampaign: () -> Unit,
    onSkirmish: () -> Unit,
    onParty: () -> Unit,
    onHowTo: () -> Unit,
    onStats: () -> Unit,
    onSettings: () -> Unit,
) {
    // Restarts the menu bed each time Home enters composition, for example on return from another
    // screen.
    LaunchedEffect(Unit) { graph.sound.bed(Bed.MENU) }
    // The next stage drives both the continue text and the beach name shown below Play.
    val next = save.nextStage
    BeachBackdrop(hero = true, heroX = 0.26f) {
        Row(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            // Weights of 1 and 1.05 split the row: the title on the left, the controls on the
            // right.
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Reveal indices 0 through 4 are passed in on-screen order, from the title down to
                // the dock.
                Column(Modifier.align(Alignment.TopStart).reveal(0)) {
                    InkTitle(stringResource(R.string.app_name), style = MaterialTheme.typography.displayMedium, color = Shore.coral)
                    InkTitle(stringResource(R.string.tagline), style = MaterialTheme.typography.titleLarge, strokeWidth = 2.dp)
                }
            }
            Column(Modifier.weight(1.05f).fillMaxHeight(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.End) {
                Row(Modifier.reveal(1), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The maximum is three stars per stage; for example, 10 stages give a total of
                    // 30.
                    Chip(stringResource(R.string.stars_n, save.totalStars, Campaign.stages.size * 3), icon = starCanvas)
                    RoundToy(
                        description = stringResource(R.string.stats),
                        diameter = 46.dp,
                        onClick = onStats,
                    ) { statsIcon() }
                    RoundToy(
                        description = stringResource(R.string.settings),
                        diameter = 46.dp,
                        onClick = onSettings,
                    ) { settingsIcon() }
                }
                // Caps the action column at 440 dp on wide screens while still filling narrower
                // ones.
                Column(Modifier.widthIn(max = 440.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.reveal(2).fillMaxWidth()) {
                        ToyButton(
                            text = stringResource(R.string.play),
                            onClick = onPlay,
                            modifier = Modifier.fillMaxWidth(),
                            big = true,
                            sfx = Sfx.CONFIRM,
                            icon = playMenuIcon,
                        )
                    }
                    Text(
                        modifier = Modifier.padding(top = 6.dp).reveal(3),
                        text = stringResource(R.string.continue_stage, next, stringResource(stageName(next))) +
                            "  ·  ${stringResource(beachName(Campaign.beachOf(next)))}",
                        style = MaterialTheme.typography.titleMedium,
                        color = Shore.text,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.size(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().reveal(4),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Four equal weights give each tile a quarter of the row width, less the 8
                        // dp gaps.
                        DockTile(modifier = Modifier.weight(1f), label = stringResource(R.string.campaign), onClick = onCampaign) {
                            mapIcon()
                        }
                        DockTile(modifier = Modifier.weight(1f), label = stringResource(R.string.skirmish), onClick = onSkirmish) {
                            conchIcon()
                        }
                        DockTile(modifier = Modifier.weight(1f), label = stringResource(R.string.pass_and_play), onClick = onParty) {
                            peopleIcon()
                        }
                        DockTile(modifier = Modifier.weight(1f), label = stringResource(R.string.how_to_play), onClick = onHowTo) {
                            helpIcon()
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun DockTile(
    label: String,
    modifier: Modifier,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // Wraps an icon and label in a clickable Board. The fixed 36 dp icon box keeps labels aligned
    // even though callers pass 28 or 32 dp glyphs, and labels are capped at two lines.
    Board(
        modifier = modifier,
        onClick = onClick,
        elevation = 5.dp,
        corner = 18.dp,
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) { icon() }
            Text(label, color = Shore.ink, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, maxLines = 2)
        }
    }
}

// ───── Shared chrome ─────

@Composable
fun TopBar(
    title: String,
    onBack: () -> Unit,
    trailing: @Composable () -> Unit = blankSlot,
) {
    // Lays out a back button, then the title, which takes the remaining width through its weight,
    // then the optional trailing content, which defaults to nothing.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RoundToy(stringResource(R.string.back), diameter = 46.dp, onClick = onBack) {
            backIcon()
        }
        InkTitle(title, style = MaterialTheme.typography.displaySmall, strokeWidth = 2.5.dp, modifier = Modifier.padding(start = 12.dp).weight(1f))
        trailing()
    }
}
