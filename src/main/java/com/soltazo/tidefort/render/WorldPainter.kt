/*
 * Paints one battle frame from the shared Battle state onto a Compose DrawScope. The terrain is
 * mirrored into an Android Bitmap that is filled once at construction; after that, upload copies
 * only the rectangle the terrain marks as dirty. draw is the single entry point. It paints the sky
 * in screen space, then sets a camera transform (centre, zoom, shake) and calls the world-space
 * layer painters in a fixed order, restoring the canvas afterwards. Several objects are reused
 * from frame to frame: paths, a dot buffer for the aim preview, a scratch projectile and a cache
 * of measured text.
 */
package com.soltazo.tidefort.render

import android.graphics.Bitmap
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.soltazo.tidefort.game.Battle
import com.soltazo.tidefort.game.Figure
import com.soltazo.tidefort.game.Phase
import com.soltazo.tidefort.game.Phys
import com.soltazo.tidefort.game.ProjKind
import com.soltazo.tidefort.game.Projectile
import com.soltazo.tidefort.game.Touch
import com.soltazo.tidefort.game.Use
import com.soltazo.tidefort.game.Weapon
import com.soltazo.tidefort.game.advance
import com.soltazo.tidefort.ui.theme.Shore
import com.soltazo.tidefort.ui.theme.titan
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Paints the battlefield. The terrain lives in a backing Bitmap; only its dirty span is uploaded.
 *
 * Layers, back to front: sky, far hills and sea, terrain bitmap, fallen figures, crew, shots,
 * animated sea, particles, aim guides, floaters. The sea is drawn in front of the fight.
 */
class WorldPainter(private val battle: Battle, private val measurer: TextMeasurer) {

    /**
     * Pixel buffer with the same width and height as the terrain grid, so terrain pixel (x, y)
     * maps to bitmap pixel (x, y) and to world unit (x, y) once drawn at the origin.
     */
    private val bitmap = Bitmap.createBitmap(battle.terrain.w, battle.terrain.h, Bitmap.Config.ARGB_8888)
    /**
     * An ImageBitmap view over the Android bitmap, so pixels written by upload become visible to
     * drawImage without building a new image.
     */
    private val image  = bitmap.asImageBitmap()
    /**
     * Terrain version last copied into the bitmap; -1 until init has run.
     */
    private var uploaded = -1

    /**
     * Beach palette, converted once from packed ints into Compose colours so draw calls do not
     * allocate them every frame.
     */
    private val beach = battle.beach
    private val sky     = Color(beach.skyTop)
    private val skyLow  = Color(beach.skyBottom)
    private val sun     = Color(beach.sun)
    private val seaFar  = Color(beach.seaFar)
    private val water   = Color(beach.water)
    private val waterDeep = Color(beach.waterDeep)
    private val foam    = Color(beach.foam)
    private val hills   = Color(beach.hills)

    /**
     * Scratch projectile that ghostDots overwrites with the launch position and velocity on every
     * aim preview.
     */
    private val ghost = Projectile(
        ProjKind.CONCH, 0f, 0f, 0f, 0f, 0, -1,
        0f, 0, 0f, 1f,
    )
    /**
     * Interleaved x,y pairs for the aim preview, so it holds at most 40 dots.
     */
    private val dots = FloatArray(80)
    /**
     * Measured text layouts, keyed by size and string; text() fills and trims this map.
     */
    private val texts = HashMap<String, TextLayoutResult>()
    /**
     * Screen density from the most recent draw, read by text() when it measures new labels.
     */
    private var dens = 1f

    /**
     * Both paths are reset and rebuilt on each frame instead of being allocated again.
     */
    private val surface = Path()
    private val back = Path()

    /**
     * Copies the whole terrain once and clears its dirty rectangle, so the first upload only sees
     * changes made after construction.
     */
    init {
        val t = battle.terrain
        bitmap.setPixels(t.pixels, 0, t.w, 0, 0, t.w, t.h)
        t.clearDirty()
        uploaded = t.version
    }

    /**
     * Copies only the changed rectangle. The dirty bounds are inclusive, so dirty x 10..19 and y
     * 5..7 copy a 10×3 block read from index 5*w+10 with row stride w. A negative dirtyX0 means
     * nothing is marked and the copy is skipped.
     */
    private fun upload() {
        val t = battle.terrain
        if (t.version == uploaded || t.dirtyX0 < 0) return
        val x0 = t.dirtyX0; val y0 = t.dirtyY0
        bitmap.setPixels(t.pixels, y0 * t.w + x0, t.w, x0, y0, t.dirtyX1 - x0 + 1, t.dirtyY1 - y0 + 1)
        // Lets Android prepare the changed bitmap for drawing before the frame uses it.
        bitmap.prepareToDraw()
        // Clearing the dirty marks and recording the version together keeps later frames from
        // copying the same rectangle again.
        t.clearDirty()
        uploaded = t.version
    }

    /**
     * Call once per frame. The terrain is uploaded first so the blit below shows this frame's
     * craters. The sky is drawn before the camera transform because it is laid out in screen
     * pixels. Everything between save and restore is in world units.
     */
    fun draw(ds: DrawScope, cam: Camera, fx: Fx, time: Float, aim: AimView, reduceMotion: Boolean) {
        upload()
        // text() uses this density later in the frame to size labels.
        dens = ds.density
        val fit = cam.effectiveZoom
        // Shake uses sine and cosine at different frequencies, so the offset wanders in two
        // dimensions instead of along one line. Its amplitude is 9 dp times fx.shake, and it is
        // zero when there is no shake.
        val shake = if (fx.shake > 0f) sin(time*91f)*fx.shake*9f*ds.density else 0f
        val shakeY = if (fx.shake > 0f) cos(time*77f)*fx.shake*9f*ds.density else 0f

        drawSky(ds, cam, time, reduceMotion)

        // The canvas size is saved as well as the canvas state and put back in finally, so an
        // exception inside a layer cannot leave the transform applied for the screen overlay.
        val dc = ds.drawContext
        val save = dc.size
        dc.canvas.save()
        try {
            // Applied in this order, a world point at (cam.x, cam.y) lands on the screen centre,
            // and every other point is scaled by fit around it.
            dc.transform.apply {
                translate(ds.size.width/2f + shake, ds.size.height/2f + shakeY)
                scale(fit, fit, pivot = Offset.Zero)
                translate(-cam.x, -cam.y)
            }

            // The visible world span plus a 40-unit margin. For example, a 1080 px wide view at
            // fit 0.5 with cam.x 1200 covers 80..2320. The sea and the far layers are built only
            // across this span.
            val wideL = cam.x - ds.size.width/2f/fit - 40f
            val wideR = cam.x + ds.size.width/2f/fit + 40f

            // Far sea and its hills sit behind the island, visible at the edges.
            drawFarSea(ds, wideL, wideR, cam, time)

            // Terrain in one blit.
            ds.drawImage(image, IntOffset.Zero, IntSize(battle.terrain.w, battle.terrain.h), IntOffset.Zero, IntSize(battle.terrain.w, battle.terrain.h))

            // The order of these calls is the layer order. Fallen figures sit behind the living
            // crew, shots sit above the crew, and the sea covers the lower part of all three.
            drawFallen(ds, time)
            drawCrew(ds, time, aim)
            drawShots(ds, time)

            // The sea is drawn in front of the fight.
            drawSea(ds, wideL, wideR, time)
            // Particles, guides and floaters come after the sea so they stay readable over the
            // water.
            drawParticles(ds, fx)
            drawGuides(ds, aim, time)
            drawFloaters(ds, fx)
        } finally {
            dc.canvas.restore(); dc.size = save
        }

        // Screen-space overlay last.
        if (fx.screenFlash > 0f) ds.drawRect(Color.White.copy((fx.screenFlash*0.55f).coerceIn(0f, 0.55f)))
    }

    // ---- sky ----

    private fun drawSky(ds: DrawScope, cam: Camera, time: Float, still: Boolean) {
        // Three-stop gradient whose middle stop is 55% of the way from the top colour to the
        // bottom colour, which gives a softer blend near the upper middle.
        ds.drawRect(Brush.verticalGradient(listOf(sky, lerp(sky, skyLow, 0.55f), skyLow), 0f, ds.size.height))
        // Sun with parallax.
        val sx = ds.size.width*0.78f - (cam.x - 1200)*0.04f*cam.zoom
        val sy = ds.size.height*0.2f
        ds.drawCircle(Brush.radialGradient(listOf(sun.copy(0.55f), Color.Transparent), Offset(sx, sy), ds.size.height*0.075f*3.4f), ds.size.height*0.075f*3.4f, Offset(sx, sy))
        ds.drawCircle(sun, ds.size.height*0.075f, Offset(sx, sy))
        ds.drawCircle(Color.White.copy(0.5f), ds.size.height*0.075f*0.7f, Offset(sx, sy))
        // Clouds.
        val drift = if (still) 0f else time*6f
        // Five clouds in three size and height bands chosen by i%3. Odd-numbered clouds drift
        // twice as fast as even ones. Reduced motion stops the drift but keeps the camera
        // parallax.
        for (i in 0 until 5) {
            val s = ds.size.width*(0.12f + (i%3)*0.04f)
            // The wrap uses a period of view width plus two cloud widths and then subtracts one
            // width, so each cloud leaves fully past the right edge before reappearing fully left
            // of it. A negative remainder is shifted back into range.
            val x = ((i*0.31f)*ds.size.width + drift*(1f+i%2) - cam.x*0.08f*cam.zoom)
                .let { var v = it % (ds.size.width + s*2); if (v < 0) v += ds.size.width + s*2; v - s }
            // Vertical parallax is 5% of the camera's offset from y 600.
            val y = ds.size.height*(0.12f + (i%3)*0.08f) - (cam.y - 600f)*0.05f*cam.zoom
            with(Toon) { ds.cloud(Offset(x, y), s, Color.White.copy(0.95f), lerp(Color.White, sky, 0.25f)) }
        }
        // Gulls: three, drifting across the sky.
        if (!still) for (i in 0 until 3) {
            // Each gull flies at its own speed of 18, 25 or 32 px per second. Its x wraps over the
            // view width plus 200 and is then shifted by -100, so it enters and leaves off screen.
            val gx = ((i*7f + 18f)*time + i*400f) % (ds.size.width + 200f) - 100f
            val gy = ds.size.height*(0.16f + i*0.07f) + sin(time*0.7f + i)*10f
            with(Toon) { ds.gull(Offset(gx, gy), (9f + i*2f)*ds.density, sin(time*6f + i*2f)) }
        }
    }

    /** Distant hills and open sea behind the island, with a few glints on the far swell. */
    private fun drawFarSea(ds: DrawScope, left: Float, right: Float, cam: Camera, time: Float) {
        // The horizon is a fixed world height. The hills scroll at 35% of the camera x, which
        // gives them a parallax against the terrain.
        val horizon = 600f
        val sway = cam.x * 0.35f
        back.reset()
        back.moveTo(left, horizon + 4f)
        var x = left
        while (x <= right + 20f) {
            val wx = x - sway
            // Two sines give a height from 0 to 68. Subtracting 18 and clamping at zero leaves
            // flat gaps between hills, with peaks at most 50 units above the horizon.
            val h = 46f*(0.5f+0.5f*sin(wx*0.004f)) + 22f*(0.5f+0.5f*sin(wx*0.011f+1.3f))
            back.lineTo(x, horizon - (h - 18f).coerceAtLeast(0f))
            x += 20f
        }
        back.lineTo(right, horizon + 4f); back.close()
        ds.drawPath(back, hills)
        // The gradient runs from the horizon down to y 1200. The rectangle reaches y 1400, so the
        // deep colour continues under the sea.
        ds.drawRect(
            Brush.verticalGradient(listOf(lerp(seaFar, Color.White, 0.25f), seaFar, waterDeep), horizon, 1200f),
            Offset(left, horizon), Size(right - left, 1200f - horizon + 200f),
        )
        // A glint or two of sunlight on the far swell.
        for (i in 0 until 14) {
            // Glints scroll at 12 units per second and wrap within the visible span. They sit in a
            // 160-unit band starting 20 below the horizon.
            val gx = left + ((i*197f + time*12f) % (right - left))
            val gy = horizon + 20f + (i*53f) % 160f
            ds.drawLine(Color.White.copy(0.35f), Offset(gx, gy), Offset(gx + 16f, gy), strokeWidth = 2f, cap = StrokeCap.Round)
        }
    }

    // ---- fallen, crew, shots ----

    private fun drawFallen(ds: DrawScope, time: Float) {
        // Drowned figures are skipped entirely, so only figures that died on land leave a marker.
        for (f in battle.figures) {
            if (f.alive || f.drowned) continue
            // For the first half second, k runs from 0 to 1. The pawn tips over by up to 0.8 while
            // fading to invisible.
            if (f.deathT < 0.5f) {
                // Falls over and fades for half a second, then leaves a pennant above the water.
                val k = f.deathT / 0.5f
                with(Toon) {
                    ds.pawn(Offset(f.x, f.y), 1f, Shore.crew(battle.teams[f.team].setup.color),
                        Shore.crewDeep(battle.teams[f.team].setup.color), f.facing, tilt = k*0.8f, alpha = 1f - k)
                }
            } else {
                // Searches for ground from 30 units above the death point so the pennant settles
                // on the surface. It is hidden once that surface is below the water line.
                val gy = battle.terrain.surfaceBelow(f.x.toInt(), (f.y - 30).toInt())
                if (gy < battle.waterY) with(Toon) { ds.pennant(Offset(f.x, gy.toFloat()), 1f, Shore.crew(battle.teams[f.team].setup.color), sin(time*3f + f.id)) }
            }
        }
    }

    private fun drawCrew(ds: DrawScope, time: Float, aim: AimView) {
        val active = battle.active
        // Phases in which the active figure counts as holding its turn. HANDOFF affects only the
        // name label drawn in hpTag.
        val showHolding = battle.phase == Phase.AIM || battle.phase == Phase.INTRO ||
            battle.phase == Phase.RETREAT || battle.phase == Phase.HANDOFF
        for (f in battle.figures) {
            if (!f.alive) continue
            val crew = battle.teams[f.team].setup.color
            // Only the active figure walks, and only when a move direction is set and it is on the
            // ground.
            val walking = f === active && battle.moveDir != 0 && !f.airborne
            // Walking bobs with the stride phase. Idle figures sway gently, with the phase offset
            // by id so they do not bob in unison.
            val step = if (walking) abs(sin(f.walkPhase)) * 2.2f else 0.4f*sin(time*2.2f + f.id)
            // In the air, the lean follows horizontal speed plus a wobble scaled by spin. On the
            // ground, it sways with the stride only while walking.
            val lean = if (f.airborne) f.vx*0.0015f + f.spin*0.02f*sin(time*8f)
                       else if (walking) sin(f.walkPhase)*0.08f else 0f
            // Ground shadow.
            if (!f.airborne) ds.drawOval(Color.Black.copy(0.18f), Offset(f.x - 11f, f.y - 2.5f), Size(22f, 5f))
            // The shadow is drawn before the pawn so it sits underneath. It is left out while the
            // figure is airborne.
            with(Toon) {
                ds.pawn(Offset(f.x, f.y), 1f, Shore.crew(crew), Shore.crewDeep(crew),
                    f.facing, f.squash, lean, f.flash, bob = step)
            }

            // Handles the active figure in AIM, INTRO and RETREAT. The held weapon appears only in
            // AIM and INTRO, and the bobbing marker appears in all three.
            if (f === active && showHolding && battle.phase != Phase.HANDOFF) {
                val w = battle.weapon
                if (battle.phase == Phase.AIM || battle.phase == Phase.INTRO) {
                    val ang = f.aimAngle
                    // The weapon sits 13 units from the body centre along the aim and 4 units
                    // higher.
                    val ox = f.cx + cos(ang)*13f; val oy = f.cy - 4f + sin(ang)*13f
                    // Launchers, melee and dig tools point along the aim.
                    val glyph = if (w.use == Use.LAUNCH || w.use == Use.MELEE || w.use == Use.DIG) ang else 0f
                    with(Toon) { ds.weaponItem(w, Offset(ox, oy), 0.62f, glyph) }
                }

                // Marker over the active figure.
                val my = f.y - 54f - abs(sin(time*4f))*6f
                // Downward triangle bobbing up to 6 units above the head. It is stroked thick in
                // ink first, then filled with the team colour, which gives it an outline.
                val pen = Path().apply { moveTo(f.x - 7f, my); lineTo(f.x + 7f, my); lineTo(f.x, my + 10f); close() }
                ds.drawPath(pen, Toon.INK, style = Stroke(5f, join = StrokeJoin.Round))
                ds.drawPath(pen, Shore.crew(crew))
            }

            // The name label is shown in HANDOFF too, because showHolding includes that phase
            // here.
            hpTag(ds, f, crew, f === active && showHolding)
        }
    }

    private fun hpTag(ds: DrawScope, f: Figure, crew: Int, mine: Boolean) {
        // Rounded up, so 0.2 shown HP still reads as 1. Zero is the lowest value shown.
        val hp = ceil(f.shownHp).toInt().coerceAtLeast(0)
        val label = text("$hp", 11f)
        // The pill is 12 wider than the label. An ink pill 1.5 larger on each side is drawn behind
        // it as a rim.
        val w = label.size.width + 12f; val h = label.size.height + 2f
        val y = f.y - 44f - h
        ds.drawRoundRect(Toon.INK, Offset(f.x - w/2f - 1.5f, y - 1.5f), Size(w + 3f, h + 3f), CornerRadius(h/2f + 1.5f))
        ds.drawRoundRect(Shore.crew(crew), Offset(f.x - w/2f, y), Size(w, h), CornerRadius(h/2f))
        ds.drawText(label, Color.White, Offset(f.x - label.size.width/2f, y + 1f))
        // The name is drawn twice: a faded ink copy offset by 0.8, then white on top, which gives
        // it a drop shadow.
        if (mine) {
            val nm = text(f.name, 9f)
            ds.drawText(nm, Toon.INK.copy(0.55f), Offset(f.x - nm.size.width/2f + 0.8f, y - nm.size.height - 1f + 0.8f))
            ds.drawText(nm, Color.White, Offset(f.x - nm.size.width/2f, y - nm.size.height - 1f))
        }
    }

    // ---- projectiles ----

    private fun drawShots(ds: DrawScope, time: Float) {
        for (p in battle.projectiles) {
            // Shots with a pending delay are not drawn yet.
            if (p.delay > 0) continue
            val ang = atan2(p.vy, p.vx)
            val dc = ds.drawContext; val save = dc.size
            dc.canvas.save()
            try {
                // Conch and spine point along their velocity. Every other kind turns by its own
                // spin value.
                dc.transform.apply { translate(p.x, p.y); rotateRad(if (p.kind == ProjKind.CONCH || p.kind == ProjKind.SPINE) ang else p.spin, Offset.Zero) }
                with(Toon) {
                    when (p.kind) {
                        ProjKind.CONCH  -> ds.conch(0.8f, 2.4f * 0.8f)
                        ProjKind.SPINE  -> ds.spine(1f, 2f)
                        ProjKind.CLAM   -> ds.clam(0.85f, 2.2f)
                        ProjKind.URCHIN -> ds.urchin(0.8f, 2f)
                        ProjKind.COCONUT-> ds.coconut(1f, 2.4f)
                        ProjKind.STONE  -> ds.stone(1f, 2.2f)
                    }
                }
            } finally {
                dc.canvas.restore(); dc.size = save
            }
            if (p.kind == ProjKind.CLAM) {
                // Fuse countdown.
                val n = ceil(p.fuse).toInt().coerceAtLeast(1)
                val t = text("$n", 12f)
                val c = Offset(p.x, p.y - 18f)
                ds.drawCircle(Toon.INK, 8.5f, c); ds.drawCircle(if (n <= 1) Shore.coral else Shore.sun, 7f, c)
                ds.drawText(t, Toon.INK, Offset(c.x - t.size.width/2f, c.y - t.size.height/2f))
            }
        }
        // Kite flying beside the stone it carries.
        if (battle.weapon == Weapon.KITE && battle.phase == Phase.FLIGHT) {
            // Draws next to the first stone in flight. The return only skips the kite, since the
            // shots have already been drawn.
            val k = battle.projectiles.firstOrNull { it.kind == ProjKind.STONE } ?: return
            // The kite sits 40 units upwind of the stone: to its left when wind is zero or
            // positive.
            val kx = k.x + (if (battle.wind >= 0) -1 else 1)*40f
            val dc = ds.drawContext; val save = dc.size
            dc.canvas.save()
            try {
                // The kite hangs at world y 40, bobbing by up to 8 units and rocking by up to 0.2
                // radians.
                dc.transform.apply { translate(kx, 40f + sin(time*3f)*8f); rotateRad(sin(time*4f)*0.2f, Offset.Zero) }
                with(Toon) { ds.kite(2.2f, 3.6399999f, sin(time*6f)) }
            } finally {
                dc.canvas.restore(); dc.size = save
            }
        }
    }

    // ---- the animated sea (multi-sine toon waves) ----

    private fun drawSea(ds: DrawScope, left: Float, right: Float, time: Float) {
        // battle.waterY is the resting water height. waveAt adds at most 5 units either way.
        val wy = battle.waterY
        surface.reset(); var x = left
        // The shape runs from y 1500 up to the wave line, sampled every 10 units, and back down,
        // so it fills the whole visible width below the surface.
        surface.moveTo(left, 1500f)
        while (x <= right) { surface.lineTo(x, wy + waveAt(x, time)); x += 10f }
        surface.lineTo(right, 1500f); surface.close()
        // The gradient runs over 260 units below the water level. Both colours are slightly
        // transparent, so figures and terrain show through.
        ds.drawPath(surface, Brush.verticalGradient(listOf(water.copy(0.86f), waterDeep.copy(0.96f)), wy, wy + 260f))

        // Crest highlight.
        val crest = Path().apply { moveTo(left, wy + waveAt(left, time)); x = left }
        // Same samples as the fill. x is set back to left inside the apply above, so this loop
        // starts again at the left edge.
        while (x <= right) { crest.lineTo(x, wy + waveAt(x, time)); x += 10f }
        // A thick ink stroke under a thinner foam stroke outlines the crest.
        ds.drawPath(crest, Toon.INK, style = Stroke(6f, join = StrokeJoin.Round))
        ds.drawPath(crest, foam, style = Stroke(3.2f, join = StrokeJoin.Round))
        // Little scrolling foam dashes.
        for (i in 0 until 26) {
            // Even dashes scroll right and odd dashes scroll left. A negative remainder is shifted
            // back into the span so leftward dashes wrap as well.
            val fx = left + ((i*131f + time*22f*(if (i%2==0) 1 else -1)) % (right - left)).let { if (it < 0) it + (right - left) else it }
            val fy = wy + 12f + (i*37f) % 70f
            ds.drawLine(foam.copy(0.4f), Offset(fx, fy), Offset(fx + 18f, fy), strokeWidth = 3f, cap = StrokeCap.Round)
        }
        // Next water level, shown while it differs from the current one.
        if (battle.phase == Phase.AIM || battle.phase == Phase.INTRO || battle.phase == Phase.RETREAT) {
            // The line is shown only in AIM, INTRO and RETREAT, and only if the level will move by
            // more than one unit.
            val ny = battle.nextWaterY
            // The dash phase grows with time, so the line appears to march.
            if (abs(ny - wy) > 1f) {
                val dash = floatArrayOf(18f, 12f)
                ds.drawLine(Toon.INK.copy(0.35f), Offset(left, ny + 1.5f), Offset(right, ny + 1.5f),
                    strokeWidth = 4f, pathEffect = PathEffect.dashPathEffect(dash, time*30f))
                // Screen y grows downward, so ny < wy means the water will rise. Rising water is
                // shown in coral and falling water in foam.
                ds.drawLine(if (ny < wy) Shore.coral else foam, Offset(left, ny), Offset(right, ny),
                    strokeWidth = 3f, pathEffect = PathEffect.dashPathEffect(dash, time*30f))
            }
        }
    }

    /**
     * Two sines at different spatial frequencies moving in opposite directions. Their amplitudes,
     * 3.2 and 1.8, keep the offset within ±5. The function is public, so the same surface height
     * can be computed outside this painter.
     */
    fun waveAt(x: Float, time: Float): Float =
        sin(x*0.021f + time*1.7f)*3.2f + sin(x*0.047f - time*2.4f)*1.8f

    // ---- particles + floaters ----

    private fun drawParticles(ds: DrawScope, fx: Fx) {
        // Walks every slot up to the pool capacity. A slot with a null kind is empty and is
        // skipped.
        val n = fx.cap
        for (i in 0 until n) {
            val k = fx.kind[i] ?: continue
            // The fraction of life remaining. Dust, spark and bubble alpha scale with it, so those
            // particles fade out.
            val t = fx.life[i]/fx.maxLife[i]
            val c = Color(fx.color[i])
            val p = Offset(fx.x[i], fx.y[i])
            when (k) {
                ParticleKind.DUST -> ds.drawCircle(c.copy(alpha = c.alpha*t*0.7f), fx.size[i], p)
                ParticleKind.SAND, ParticleKind.CONFETTI -> {
                    val dc = ds.drawContext; val save = dc.size
                    dc.canvas.save()
                    try {
                        dc.transform.apply { translate(p.x, p.y); rotateRad(fx.rot[i], Offset.Zero) }
                        if (k == ParticleKind.SAND) {
                            // Sand is a square with a one-unit ink border. Confetti is a flat
                            // strip twice its size wide and 0.8 times its size tall, rotated by
                            // its own angle.
                            ds.drawRect(Toon.INK, Offset(-fx.size[i]/2f - 1f, -fx.size[i]/2f - 1f), Size(fx.size[i] + 2f, fx.size[i] + 2f))
                            ds.drawRect(c, Offset(-fx.size[i]/2f, -fx.size[i]/2f), Size(fx.size[i], fx.size[i]))
                        } else ds.drawRect(c, Offset(-fx.size[i], -fx.size[i]*0.4f), Size(fx.size[i]*2, fx.size[i]*0.8f))
                    } finally {
                        dc.canvas.restore(); dc.size = save
                    }
                }
                ParticleKind.DROP -> { ds.drawCircle(Toon.INK.copy(0.6f), fx.size[i] + 1f, p); ds.drawCircle(c, fx.size[i], p) }
                // The spark trails back along its velocity by 0.04 seconds' travel, so faster
                // sparks draw longer streaks.
                ParticleKind.SPARK -> ds.drawLine(c.copy(alpha = t), p, p - Offset(fx.vx[i], fx.vy[i])*0.04f, strokeWidth = fx.size[i], cap = StrokeCap.Round)
                ParticleKind.BUBBLE-> ds.drawCircle(Color.White.copy(alpha = t*0.7f), fx.size[i], p, style = Stroke(1.6f))
            }
        }
        // A flash fades from white to clear while its radius grows from 0.6r to 1.1r.
        for (f in fx.flashes) {
            val k = 1f - f.t/f.dur
            ds.drawCircle(Color.White.copy(k), f.r*(0.6f + (1f-k)*0.5f), Offset(f.x, f.y))
        }
        // Ring radius eases out as e = 1 - (1 - k)², so at k = 0.5 it is 75% of the way from r0 to
        // r1. The stroke thins and fades as k nears 1.
        for (r in fx.rings) {
            val k = r.t/r.dur
            val e = 1f - (1f-k)*(1f-k)
            val rr = r.r0 + (r.r1 - r.r0)*e
            ds.drawCircle(Toon.INK.copy(alpha = (1f-k)*0.5f), rr, Offset(r.x, r.y), style = Stroke(r.width*(1f-k) + 2.5f))
            ds.drawCircle(r.color.copy(alpha = 1f-k), rr, Offset(r.x, r.y), style = Stroke(r.width*(1f-k) + 0.5f))
        }
    }

    private fun drawFloaters(ds: DrawScope, fx: Fx) {
        for (f in fx.floaters) {
            // k is the floater's progress from 0 to 1 over its duration.
            val k = f.t/f.dur
            // The floater pops in from 0.6 to 1.15 scale over the first 15%, settles back to 1 by
            // 25%, and then holds.
            val sc = if (k < 0.15f) 0.6f + (k/0.15f)*0.55f else if (k < 0.25f) 1.15f - ((k-0.15f)/0.1f)*0.15f else 1f
            val text = text(f.text, if (f.big) 22f else 15f)
            // The floater fades out over the last 30%. For example, k = 0.85 gives alpha 0.5.
            val a = if (k > 0.7f) 1f - (k - 0.7f)/0.3f else 1f
            val dc = ds.drawContext; val save = dc.size
            dc.canvas.save()
            try {
                // Scales around the floater's own point so it grows in place.
                dc.transform.apply { scale(sc, sc, Offset(f.x, f.y)) }
                val tl = Offset(f.x - text.size.width/2f, f.y - text.size.height/2f)
                // Outline: stamp the ink in six directions, then the face.
                for (o in listOf(Offset(-2f,0f), Offset(2f,0f), Offset(0f,-2f), Offset(0f,2.6f), Offset(1.6f,2f), Offset(-1.6f,2f)))
                    // The ink copy is stamped at each of the six offsets, giving an outline
                    // thicker below than above.
                    ds.drawText(text, Toon.INK.copy(alpha = a), tl + o)
                ds.drawText(text, f.color.copy(alpha = a), tl)
            } finally {
                dc.canvas.restore(); dc.size = save
            }
        }
    }

    // ---- aim-mode guides ----

    private fun drawGuides(ds: DrawScope, aim: AimView, time: Float) {
        // Guides are drawn only in AIM and only when a figure is active.
        val f = battle.active ?: return
        if (battle.phase != Phase.AIM) return
        val cpu = battle.team.setup.cpu
        val w = battle.weapon
        // A CPU team shows its planned power. A human shows the power from the current drag.
        val pv = if (cpu) battle.aimPowerPreview else aim.power
        // For a CPU team, the guide counts as on as soon as the preview power is positive. For a
        // human, it is on while dragging.
        val on = if (cpu) pv > 0f else aim.dragging

        val crew = Shore.crew(battle.team.setup.color)
        when (w.use) {
            Use.LAUNCH, Use.THROW -> {
                // Powers at or below 0.02 are treated as no charge. A human then sees the idle
                // reticle and a CPU sees nothing. The trajectory dots appear only when the guide
                // option is on, or always for a CPU.
                if (on && pv > 0.02f) {
                    powerRing(ds, f, pv, crew)
                    if (aim.guide || cpu) ghostDots(ds, f, w, f.aimAngle, pv)
                } else if (!cpu) {
                    // Idle reticle so the player knows where the shot goes.
                    idleReticle(ds, f, time, crew)
                }
            }
            Use.MELEE -> {
                // A human always sees the swing arc. A CPU shows it only while its preview is on.
                if (!on && cpu) return
                // The arc covers 120 degrees: -60 to 60 when facing right, and 120 to 240 when
                // facing left.
                val dir = if (cos(f.aimAngle) >= 0f) 1f else -1f
                ds.drawArc(Toon.INK.copy(0.4f), if (dir > 0) -60f else 120f, 120f, false, Offset(f.cx - 30f, f.cy - 30f), Size(60f, 60f), style = Stroke(8f, cap = StrokeCap.Round))
                ds.drawArc(Color.White.copy(0.9f), if (dir > 0) -60f else 120f, 120f, false, Offset(f.cx - 30f, f.cy - 30f), Size(60f, 60f), style = Stroke(4f, cap = StrokeCap.Round))
            }
            Use.DIG -> {
                val ang = f.aimAngle
                val tip = Offset(f.cx + cos(ang)*96f, f.cy + sin(ang)*96f)
                // A dashed band along the dig direction.
                ds.drawLine(Toon.INK.copy(0.35f), Offset(f.cx, f.cy), tip, strokeWidth = 34f, cap = StrokeCap.Round)
                // The sand dash scrolls with time over a wider ink band, marking the 96-unit dig
                // reach.
                ds.drawLine(Shore.sand.copy(0.5f), Offset(f.cx, f.cy), tip, strokeWidth = 28f, cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), time*20f))
            }
            Use.TARGET -> {
                // Nothing is drawn until a target x has been chosen.
                val k = aim.kiteX ?: return
                // The marker lands on the ground below the target, but no lower than the water
                // line.
                val ky = battle.terrain.surfaceBelow(k.toInt()).toFloat().coerceAtMost(battle.waterY)
                // Dashed lines dropping onto the target, then a ring on the ground.
                for (i in 0 until 4) {
                    // Four lines at -51, -17, 17 and 51 around the target. The negative dash phase
                    // makes them march the other way from the other dashed guides.
                    val sx = k + (i - 1.5f)*34f
                    ds.drawLine(Shore.coral.copy(0.8f), Offset(sx, 0f), Offset(sx, ky), strokeWidth = 3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), -time*60f))
                }
                ds.drawCircle(Toon.INK, 22f, Offset(k, ky), style = Stroke(6f))
                ds.drawCircle(Shore.coral, 22f, Offset(k, ky), style = Stroke(3f))
            }
            Use.SCULPT -> {
                // A dashed circle of radius 320 around the figure, marking the sculpt reach.
                ds.drawCircle(Shore.sandMid.copy(0.55f), Phys.BUILD_RANGE, Offset(f.cx, f.cy), style = Stroke(3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 12f), time*14f)))
                val s = aim.stroke
                // The stroke needs at least two points to make a line. It is drawn in ink, then in
                // the beach's built-sand colour, giving an outlined preview.
                if (s.size > 1) {
                    val pth = Path().apply { moveTo(s[0].x, s[0].y); for (i in 1 until s.size) lineTo(s[i].x, s[i].y) }
                    ds.drawPath(pth, Toon.INK.copy(0.55f), style = Stroke(21f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                    ds.drawPath(pth, Color(battle.beach.sand.built).copy(0.85f), style = Stroke(16f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
            Use.SKIP -> {}
        }
    }

    private fun idleReticle(ds: DrawScope, f: Figure, time: Float, crew: Color) {
        val ang = f.aimAngle
        // The reticle sits 46 units out along the aim. Its radius pulses between 5.8 and 8.2.
        val tip = Offset(f.cx + cos(ang)*46f, f.cy + sin(ang)*46f)
        val r = 7f + sin(time*5f)*1.2f
        ds.drawCircle(Toon.INK.copy(0.5f), r + 1.5f, tip, style = Stroke(4.5f))
        ds.drawCircle(Color.White, r, tip, style = Stroke(2.5f))
    }

    /**
     * The arc is centred on the aim direction and sweeps 360 × power degrees. At power 0.25 it
     * covers 90 degrees, from aim - 45 to aim + 45.
     */
    private fun powerRing(ds: DrawScope, f: Figure, power: Float, crew: Color) {
        val r = 30f
        val tl = Offset(f.cx - r, f.cy - r)
        // Track, then the filled arc shading from good through sun to coral with power.
        ds.drawArc(Toon.INK.copy(0.45f), 0f, 360f, false, tl, Size(r*2, r*2), style = Stroke(9f))
        // The colour goes from good to sun over the first half of the power range and from sun to
        // coral over the second. For example, 0.25 lies midway between good and sun.
        val col = if (power < 0.5f) lerp(Shore.good, Shore.sun, power*2f) else lerp(Shore.sun, Shore.coral, (power-0.5f)*2f)
        ds.drawArc(col, Math.toDegrees(f.aimAngle.toDouble()).toFloat() - 180f*power, 360f*power, false, tl, Size(r*2, r*2), style = Stroke(6f, cap = StrokeCap.Round))
        val tip = Offset(f.cx + cos(f.aimAngle)*(r + 10f), f.cy + sin(f.aimAngle)*(r + 10f))
        ds.drawCircle(Toon.INK, 6f, tip); ds.drawCircle(col, 4f, tip)
    }

    /**
     * Simulates the shot with the same advance() step the game uses and drops a dot every few
     * steps, so the preview follows the real terrain, figures and water.
     */
    private fun ghostDots(ds: DrawScope, f: Figure, w: Weapon, angle: Float, power: Float) {
        val dx = cos(angle); val dy = sin(angle)
        // The launch point is 15 units from the body centre along the aim. The launch speed is the
        // weapon speed times power.
        ghost.x = f.cx + dx*15f; ghost.y = f.cy + dy*15f
        ghost.vx = w.speed*dx*power; ghost.vy = w.speed*dy*power
        ghost.age = 0f
        // Simulated copy of the shot; only every third step leaves a dot.
        val g = Projectile(if (w == Weapon.CLAM) ProjKind.CLAM else ProjKind.CONCH, ghost.x, ghost.y,
            ghost.vx, ghost.vy, battle.activeTeam, f.id, 0f, 0, 0f, w.gravity)
        // The flight is previewed for 0.55 s plus 0.25 s per unit of power: at full power, 0.8 s
        // or 32 steps of 0.025. It stops early once the 40-dot buffer is full.
        var n = 0; var t = 0f; val max = 0.55f + 0.25f*power
        val dt = Phys.STEP * 3
        while (t < max && n < dots.size/2) {
            val r = advance(g, dt, battle.terrain, battle.figures, 0f, battle.waterY)
            t += dt
            // Counting steps from t/dt keeps a dot on every third step.
            if (((t/dt).toInt()) % 3 == 0) { dots[n*2] = g.x; dots[n*2+1] = g.y; n++ }
            // A clam hitting ground keeps being simulated so the preview shows its bounces. Any
            // other touch ends the trace.
            if (r != Touch.NONE) { if (g.kind == ProjKind.CLAM && r == Touch.GROUND) continue; break }
        }
        for (i in 0 until n) {
            // Dots fade linearly from the first to the last.
            val a = 1f - i.toFloat()/n
            ds.drawCircle(Toon.INK.copy(a*0.55f), 4.6f, Offset(dots[i*2], dots[i*2+1]))
            ds.drawCircle(Color.White.copy(a), 3f, Offset(dots[i*2], dots[i*2+1]))
        }
    }

    private fun text(s: String, sizeSp: Float): TextLayoutResult {
        // The size is part of the key, so the same string at two sizes gets two cache entries.
        val key = "$sizeSp|$s"
        return texts.getOrPut(key) {
            // When the cache holds more than 160 layouts it is cleared before the new one is
            // stored, which bounds memory for changing labels such as HP values.
            if (texts.size > 160) texts.clear()
            // Dividing by density cancels the sp-to-pixel scaling, so the label size stays in the
            // canvas units it is drawn in, still multiplied by the system font scale.
            measurer.measure(s, TextStyle(fontSize = (sizeSp / dens).sp, fontFamily = titan))
        }
    }

    /** Icon helper for the UI. */
    fun castleIcon(ds: DrawScope, base: Color, s: Float) {
        // Draws the castle shape at the scope's current origin, using the given base colour and
        // scale.
        with(Toon) { ds.castle(Offset.Zero, s, crew = base) }
    }
}
