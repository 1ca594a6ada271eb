/*
 * Campaign stage-select screen: one scrolling postcard per beach on the left, and a detail sheet
 * for the chosen stage on the right. CampaignScreen holds the selected stage id. Tapping an
 * unlocked Medallion in a Postcard writes that id through onSelect, and StageSheet reads it to
 * show details and forward Play to onPlay. Postcard's Canvas draws the dashed path and Medallion
 * places its circle from the same medallionCenter formula in raw pixels, so the markers sit on the
 * path's points. Lock state, stars and the starting selection all come from SaveData; stage facts
 * come from Campaign.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.soltazo.tidefort.R
import com.soltazo.tidefort.audio.Sfx
import com.soltazo.tidefort.data.SaveData
import com.soltazo.tidefort.game.Beach
import com.soltazo.tidefort.game.Campaign
import com.soltazo.tidefort.render.Toon
import com.soltazo.tidefort.ui.Board
import com.soltazo.tidefort.ui.BeachBackdrop
import com.soltazo.tidefort.ui.Chip
import com.soltazo.tidefort.ui.Glyph
import com.soltazo.tidefort.ui.GlyphIcon
import com.soltazo.tidefort.ui.SectionLabel
import com.soltazo.tidefort.ui.StarRow
import com.soltazo.tidefort.ui.ToyButton
import com.soltazo.tidefort.ui.beachDesc
import com.soltazo.tidefort.ui.beachName
import com.soltazo.tidefort.ui.crewName
import com.soltazo.tidefort.ui.levelName
import com.soltazo.tidefort.ui.reveal
import com.soltazo.tidefort.ui.rememberTap
import com.soltazo.tidefort.ui.stageName
import com.soltazo.tidefort.ui.theme.Shore
import kotlin.math.sin

/** Campaign / stage select. Top: progress readout in the title bar. Below: a horizontal scroll
 *  of ONE postcard per beach (not a combined path), each with its own small sky/sea/sand banner and
 *  the beach's own stage chain as numbered / lock medallions — tap to select —
 *  and beside it a stage-detail sheet with details and a Play button enabled only for unlocked stages. */
@Composable
fun CampaignScreen(save: SaveData, onBack: () -> Unit, onPlay: (Int) -> Unit) {
    // The selection starts on save.nextStage. Because remember has no key, a later change to save
    // does not reset the selection while this screen stays composed.
    var selected by remember { mutableIntStateOf(save.nextStage) }
    BeachBackdrop(quiet = false) {
        Box(Modifier.fillMaxSize().background(Shore.sea.copy(alpha = 0.25f)))
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
            TopBar(stringResource(R.string.campaign), onBack) {
                // The maximum shown assumes 3 stars per stage, so 12 stages would read as
                // totalStars out of 36.
                Chip(stringResource(R.string.stars_n, save.totalStars, Campaign.stages.size * 3))
            }
            Row(Modifier.fillMaxSize().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {

                // ── Left: one horizontally scrolling postcard per beach (own sky/sea/sand + chain). ──
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    SectionLabel(stringResource(R.string.choose_mission),
                        Modifier.padding(bottom = 8.dp), Shore.ink)
                    // Each postcard has a fixed width of 300dp, so this row scrolls sideways once
                    // the beaches are wider than the space left beside the 290dp sheet.
                    Row(Modifier.weight(1f).fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top) {
                        // Postcards follow Beach.entries order, and each passes its position i to
                        // reveal; the sheet uses index 3.
                        Beach.entries.forEachIndexed { i, beach ->
                            Postcard(beach, save, selected, Modifier.reveal(i)) { selected = it }
                        }
                    }
                }

                // ── Right: stage-detail sheet for the selected stage (id-tagged + headline). ─
                Box(Modifier.width(2.dp).fillMaxHeight().background(Shore.ink.copy(alpha = 0.35f)))
                // The fixed 290dp width takes priority, and the postcard column's weight(1f) gets
                // whatever width remains.
                Column(Modifier.width(290.dp).fillMaxHeight()) {
                    SectionLabel(stringResource(R.string.mission_details), Modifier.padding(bottom = 8.dp), Shore.ink)
                    // The sheet is rebuilt from the selected id, so the detail text changes as
                    // soon as a medallion sets selected.
                    StageSheet(selected, save, Modifier.weight(1f).fillMaxWidth().reveal(3), onPlay)
                }
            }
        }
    }
}

/** One beach rendered as its own small postcard: its own scene, name/desc, and its medallion chain. */
@Composable
private fun Postcard(beach: Beach, save: SaveData, selected: Int, modifier: Modifier, onSelect: (Int) -> Unit) {
    // The filter keeps Campaign.stages order, and each stage's index in this list is what
    // medallionCenter uses to place it.
    val stages = Campaign.stages.filter { it.beach == beach }
    // first() throws if a beach has no stages, so every Beach entry needs at least one stage. Only
    // the first stage decides whether the lock hint below is shown.
    val unlocked = save.unlocked(stages.first().id)
    Board(modifier.width(300.dp).fillMaxHeight(), padding = 6.dp) {
        Column(Modifier.fillMaxSize()) {
            // Per-beach scene banner with the medallions laid along its own path.
            Box(Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(20.dp, 20.dp, 0.dp, 0.dp)),
                contentAlignment = Alignment.TopStart) {
                Canvas(Modifier.fillMaxSize()) {
                    // The gradient runs over the top 60% of the canvas and clamps past that point;
                    // the sea band drawn next, starting at 55%, covers the lower part anyway.
                    drawRect(Brush.verticalGradient(listOf(Color(beach.skyTop), Color(beach.skyBottom)), 0f, size.height * 0.60f))
                    drawCloudsAndSea(beach)
                    // Dashed path linking this beach's medallions, then the castle.
                    val pts = stages.indices.map { medallionCenter(it, size) }
                    // This draws n−1 segments for n stages, so a beach with a single stage gets no
                    // path. Dashes are 4dp on and 10dp off.
                    for (i in 0 until pts.size - 1)
                        drawLine(Toon.INK.copy(alpha = 0.5f), pts[i], pts[i + 1], strokeWidth = 5.dp.toPx(),
                            cap = StrokeCap.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 10.dp.toPx())))
                    with(Toon) {
                        // The castle scales with banner height: a 260px-high canvas gives a scale
                        // of 0.5.
                        castle(Offset(size.width * 0.82f, size.height * 0.63f), size.height / 520f,
                            crew = Shore.coral)
                    }
                }
                // Each Medallion fills the whole banner Box and moves itself with a translation,
                // so all of them overlap and later ones sit on top.
                stages.forEachIndexed { i, st ->
                    Medallion(st.id, save, selected == st.id, Modifier, i) { onSelect(st.id) }
                }
            }
            Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                Text(stringResource(beachName(beach)), color = Shore.ink, style = MaterialTheme.typography.titleLarge)
                Text(stringResource(beachDesc(beach)), color = Shore.muted, style = MaterialTheme.typography.bodyMedium)
                // The hint depends only on the beach's first stage, not on each stage's own lock.
                if (!unlocked) Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    GlyphIcon(Glyph.LOCK, Shore.muted, Modifier.size(16.dp)); Text(" " + stringResource(R.string.stage_locked_hint),
                        color = Shore.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** Stage centers along a per-beach winding path. Fractions of the canvas are raw (no dp). */
private fun medallionCenter(i: Int, s: Size): Offset {
    // Centers zigzag between 66% and 40% of the height while stepping 20% of the width. For
    // example, i=0 gives (0.16w, 0.66h), i=1 gives (0.36w, 0.40h) and i=4 gives (0.96w, 0.66h).
    // Centers stay inside the width only for i ≤ 4.
    val y = if (i % 2 == 0) s.height * 0.66f else s.height * 0.40f
    val x = s.width * (0.16f + i * 0.20f)
    return Offset(x, y)
}

/** A cloud plus the sea and sand bands of a beach's scene (raw canvas pixels). */
private fun DrawScope.drawCloudsAndSea(beach: Beach) {
    with(Toon) {
        // The cloud's second colour is white blended 20% toward the beach's top sky colour.
        cloud(Offset(size.width * 0.25f, size.height * 0.14f), size.width * 0.22f, Color.White,
            lerp(Color.White, Color(beach.skyTop), 0.2f))
    }
    // Order matters here: the water fills from 55% down, then the sand from 78% down paints over
    // its lower part, and the ink line marks the seam between them.
    drawRect(Color(beach.water), Offset(0f, size.height * 0.55f), Size(size.width, size.height * 0.45f))
    drawRect(Color(beach.sand.sandTop), Offset(0f, size.height * 0.78f), Size(size.width, size.height * 0.22f))
    drawLine(Toon.INK, Offset(0f, size.height * 0.78f), Offset(size.width, size.height * 0.78f), 3.dp.toPx())
    // Simple wave crests to sell the sea.
    repeat(5) { k ->
        val x = size.width * (0.05f + k * 0.22f); val y = size.height * (0.60f + (k % 3) * 0.05f)
        // For k = 0..4, x runs 0.05, 0.27, 0.49, 0.71, 0.93 of the width and y cycles 0.60, 0.65,
        // 0.70, 0.60, 0.65 of the height. That keeps every 18dp crest inside the water band,
        // between 55% and 78%.
        drawLine(Color.White.copy(alpha = .6f), Offset(x, y), Offset(x + 18.dp.toPx(), y), 2.dp.toPx(), StrokeCap.Round)
    }
}

/** Numbered toon medallion: shows the STAGE ID or a lock on the beach; selected gets a coral halo.
 *  Absolutely positioned by index via `graphicsLayer` in raw-pixel space (not dp) so it lines up exactly
 *  with the dash path the caller draws from the same raw pixel `medallionCenter`. */
@Composable private fun Medallion(id: Int, save: SaveData, selected: Boolean, modifier: Modifier, index: Int, onClick: () -> Unit) {
    // A stage with no entry in save.stars counts as 0 stars.
    val stars = save.stars[id] ?: 0; val open = save.unlocked(id)
    val tap = rememberTap(Sfx.SELECT, onClick)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The constraints here are the pixel size of the same Box the Canvas fills, so this call
        // gives the same point as the dash path's vertex for this index.
        val c = medallionCenter(index, Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat()))
        val d = if (selected) 58.dp else 50.dp
        // The offset subtracts half the current diameter, so the circle's center stays fixed when
        // selection grows it from 50dp to 58dp.
        Column(modifier.graphicsLayer { translationX = c.x - d.toPx() / 2f; translationY = c.y - d.toPx() / 2f },
            horizontalAlignment = Alignment.CenterHorizontally) {
            // The outer ink circle, inset by padding, leaves an ink ring of 6dp (selected) or 3dp
            // around the inner fill. The fill is sandMid when locked, sun when selected and
            // sandLight otherwise. clickable has no ripple and is disabled when locked, so locked
            // medallions cannot change the selection.
            Box(Modifier.size(d).clip(CircleShape).background(Shore.ink)
                .border(if (selected) 4.dp else 0.dp, if (selected) Shore.coral else Color.Transparent, CircleShape)
                .padding(if (selected) 6.dp else 3.dp).clip(CircleShape)
                .background(if (!open) Shore.sandMid else if (selected) Shore.sun else Shore.sandLight)
                .clickable(interactionSource = remember { MutableInteractionSource() },
                    indication = null, enabled = open, onClick = tap),
                contentAlignment = Alignment.Center) {
                if (open) Text("$id", color = Shore.ink, style = MaterialTheme.typography.headlineMedium)
                else GlyphIcon(Glyph.LOCK, Shore.muted, Modifier.size(20.dp))
            }
            // Only unlocked stages show their star row under the circle.
            if (open) StarRow(stars, modifier = Modifier.padding(top = 2.dp), size = 13.dp)
        }
    }
}

/**
 * Shows any stage id, including locked ones; locking only changes the button's label, icon and
 * enabled state.
 */
@Composable private fun StageSheet(id: Int, save: SaveData, modifier: Modifier, onPlay: (Int) -> Unit) {
    val st = Campaign.stage(id); val open = save.unlocked(id)
    Board(modifier, Shore.sandMid, padding = 6.dp) {
        Column(Modifier.fillMaxSize().padding(14.dp)) {
            // This weighted column scrolls on its own, which keeps the Play button pinned below it
            // however long the details get.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                SectionLabel(stringResource(R.string.stage_n, id) + "  ·  " + stringResource(beachName(st.beach)))
                Text(stringResource(stageName(id)), color = Shore.ink, style = MaterialTheme.typography.headlineMedium)
                StarRow(save.stars[id] ?: 0, size = 20.dp, modifier = Modifier.padding(vertical = 6.dp))

                SectionLabel(stringResource(R.string.rivals), Modifier.padding(top = 6.dp, bottom = 4.dp))
                st.rivals.forEach { r ->
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(14.dp).clip(CircleShape).background(Shore.ink).padding(2.dp).clip(CircleShape)
                            .background(Shore.crew(r.color)))
                        // crewName's result is used directly as text, while levelName yields an id
                        // that goes through stringResource.
                        Text("  " + crewName(r.color), modifier = Modifier.weight(1f), color = Shore.ink,
                            style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(levelName(r.difficulty)), color = Shore.muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
                Text(stringResource(R.string.figures_vs, st.myFigures, st.theirFigures),
                    color = Shore.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))

                SectionLabel(stringResource(R.string.goals), Modifier.padding(top = 10.dp, bottom = 4.dp))
                // The first two goal lines are fixed strings; only the third takes a value from
                // the stage.
                GoalLine(stringResource(R.string.goal_win)); GoalLine(stringResource(R.string.goal_no_loss))
                GoalLine(stringResource(R.string.goal_rounds, st.parRounds))

                SectionLabel(stringResource(R.string.tide), Modifier.padding(top = 10.dp, bottom = 4.dp))
                Canvas(Modifier.fillMaxWidth().height(26.dp)) {
                    // Tide amplitude is scaled by 150 and clamped to between 0.2 and 1. For
                    // example, 75 gives 0.5, 15 rises to 0.2, and 300 is capped at 1.
                    val amp = (st.tide.amplitude / 150f).coerceIn(0.2f, 1f)
                    // The three waves are phase-shifted by k radians, and their alpha increases
                    // with k: 0.4, 0.6 and 0.8.
                    for (k in 0..2) {
                        val y = size.height * .5f
                        val p = Path().apply {
                            moveTo(0f, y)
                            var x = 0f
                            while (x <= size.width) {
                                // At 0.05 rad per pixel, one wave cycle is about 126px. The peak
                                // is 38% of the height times amp, so even at amp 1 the curve stays
                                // inside the 26dp strip.
                                val v = sin(x * 0.05f + k) * size.height * .38f * amp
                                // Points are placed every 4px, so the line can end up to 4px short
                                // of the right edge.
                                lineTo(x, y + v); x += 4f
                            }
                        }
                        drawPath(p, Shore.seaMid.copy(alpha = 0.4f + k * 0.2f),
                            style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
                    }
                }
            }
            Spacer(Modifier.size(10.dp))
            // onClick checks open again as well as passing enabled, so onPlay only fires for
            // unlocked stages.
            ToyButton(stringResource(if (open) R.string.play else R.string.locked),
                onClick = { if (open) onPlay(id) }, enabled = open, modifier = Modifier.fillMaxWidth(),
                sfx = Sfx.CONFIRM,
                icon = { GlyphIcon(if (open) Glyph.PLAY else Glyph.LOCK, Shore.text, Modifier.size(20.dp)) })
        }
    }
}

@Composable private fun GoalLine(text: String) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The star's size is 48% of the 16dp box's smaller side, so it fits within the icon cell.
        Canvas(Modifier.size(16.dp)) { with(Toon) { star(center, size.minDimension * 0.48f, Shore.sun, 1.6.dp.toPx()) } }
        Text("  " + text, color = Shore.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
