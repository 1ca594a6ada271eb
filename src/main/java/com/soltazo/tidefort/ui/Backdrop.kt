/*
 * Paints an animated beach scene in Compose. rememberClock accumulates elapsed seconds from frame
 * callbacks into a float state. BeachBackdrop reads that state inside its Canvas and passes it to
 * drawBeach. drawBeach paints layers back to front: sky, sun, clouds, gulls, islets, sea, sand,
 * shells, tide bands and an optional castle. Sizes are fractions of the canvas, motion comes from
 * sine terms and modulo wrap-around of the time value, and colours come from the Beach palette.
 */
package com.soltazo.tidefort.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import com.soltazo.tidefort.game.Beach
import com.soltazo.tidefort.render.Toon
import com.soltazo.tidefort.ui.theme.Shore
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** A frame clock: seconds since the backdrop started, advancing each animation frame. */
@Composable
fun rememberClock(running: Boolean = true): State<Float> {
    // Remembered across recompositions; when running turns false the effect restarts, returns at
    // once and leaves the value frozen rather than reset to zero.
    val t = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        // The negative sentinel makes the first frame only record its timestamp, so time starts
        // without a jump.
        var last = -1L
        while (true) {
            // Each step is capped at 0.1 s, so a 0.5 s stall advances the clock by only 0.1 s
            // instead of teleporting clouds and gulls.
            withFrameNanos { n ->
                if (last > 0L) t.floatValue += ((n - last) / 1_000_000_000f).coerceAtMost(0.1f)
                last = n
            }
        }
    }
    return t
}

/**
 * The living backdrop: sky with a sun, drifting clouds and gulls, distant sea, tidal bands,
 * foreground sand with shells, and an optional [hero] castle with two pawns. It fills
 * everything it's given and draws [content] on top. The clock is frozen when [quiet] or
 * reduced motion is on.
 */
@Composable
fun BeachBackdrop(
    modifier: Modifier = Modifier,
    beach: Beach = Beach.COVE,
    quiet: Boolean = false,
    hero: Boolean = false,
    heroX: Float = 0.30f,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val reduce = LocalReduceMotion.current
    // The clock advances only when neither quiet nor reduced motion is set.
    val clock = rememberClock(running = !quiet && !reduce)
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The clock value is read inside the draw lambda, and drawBeach's defaults give a fully
        // risen castle, a raised flag and no flood.
        Canvas(Modifier.fillMaxSize()) { drawBeach(clock.value, beach, hero, heroX) }
        // Emitted after the Canvas, so content sits above the painted scene.
        content()
    }
}

/** [n] thin wedge rays of length [r] around [c], turned by [turn] radians. */
private fun DrawScope.rays(c: Offset, r: Float, turn: Float, color: Color, n: Int) {
    val w = PI.toFloat() / n * 0.5f
    val p = Path()
    for (i in 0 until n) {
        val a = turn + i * 2f * PI.toFloat() / n
        p.moveTo(c.x, c.y); p.lineTo(c.x + cos(a - w) * r, c.y + sin(a - w) * r); p.lineTo(c.x + cos(a + w) * r, c.y + sin(a + w) * r); p.close()
    }
    drawPath(p, color)
}

// ---- the painter --------------------------------------------------------------------------------

fun DrawScope.drawBeach(
    t: Float,
    beach: Beach,
    hero: Boolean,
    heroX: Float,
    castleRise: Float = 1f,
    flagUp: Float = 1f,
    tideIn: Float = 0f,
) {
    val w = size.width
    val h = size.height
    // The sky gradient runs to 0.62h, past this horizon, because the sea rectangle overpaints
    // everything below it.
    val horizon = h * 0.50f

    // SKY — a vertical gradient.
    drawRect(
        Brush.verticalGradient(
            listOf(Color(beach.skyTop), lerp(Color(beach.skyTop), Color(beach.skyBottom), 0.6f), Color(beach.skyBottom)),
            startY = 0f,
            endY = h * 0.62f,
        ),
    )

    // SUN — a minting coin in the sky: sun-rays, glow, coin, glint.
    val sun = Offset(w * 0.82f, h * 0.20f)
    // Everything sun-related scales with height: at h = 800, sr = 68, the glow reaches 204 and the
    // rays 340.
    val sr = h * 0.085f
    rays(sun, sr * 5f, t * 0.05f, Color(beach.sun).copy(alpha = 0.14f), 16)
    drawCircle(Brush.radialGradient(listOf(Color(beach.sun).copy(alpha = 0.6f), Color.Transparent), center = sun, radius = sr * 3f), radius = sr * 3f, center = sun)
    drawCircle(Color(beach.sun), sr, sun)
    drawCircle(Color.White.copy(alpha = 0.55f), sr * 0.68f, sun)

    // CLOUDS — soft puffs drifting on the breeze.
    for (i in 0 until 4) {
        // Widths alternate between 0.14w and 0.19w.
        val cw = w * (0.14f + i % 2 * 0.05f)
        // Wrapping over w + 2cw and subtracting cw lets a cloud enter fully off the left edge and
        // leave fully off the right; i·0.29w staggers the four puffs.
        val cx = (((t * (8f + i * 3f)) + i * w * 0.29f) % (w + cw * 2f)) - cw
        val cy = h * (0.10f + i % 3 * 0.07f)
        with(Toon) { cloud(Offset(cx, cy), cw, Color.White, lerp(Color.White, Color(beach.skyTop), 0.22f)) }
    }

    // GULLS — little silhouettes wing-flapping across.
    for (i in 0 until 3) {
        // Same wrap scheme with a fixed 80 px margin each side, while gy bobs by up to 8 px.
        val gx = (((t * (22f + i * 9f)) + i * 330f) % (w + 160f)) - 80f
        val gy = h * (0.20f + i * 0.06f) + sin(t * 0.8f + i) * 8f
        with(Toon) { gull(Offset(gx, gy), h * (0.018f + i * 0.004f), sin(t * 6f + i * 1.7f)) }
    }

    // DISTANT HILLS / islets along the horizon.
    val isl = Path().apply {
        moveTo(0f, horizon)
        var x = 0f
        while (x <= w) {
            // s lies in 0..1; the clamp below flattens low stretches onto the horizon, so s = 0.2
            // gives 0.01h − 0.012h < 0, which is flat, splitting the ridge into separate islets.
            val s = (sin(x * 0.006f + 1f) * 0.5f + 0.5f)
            lineTo(x, horizon - (s * h * 0.05f - h * 0.012f).coerceAtLeast(0f))
            x += 12f
        }
        // The final sample can fall short of w, so this line finishes the edge before closing.
        lineTo(w, horizon); close()
    }
    drawPath(isl, Color(beach.hills))

    // SEA — far water to deep, with a luminous band, plus sparkle dashes drifting.
    drawRect(
        Brush.verticalGradient(
            listOf(lerp(Color(beach.seaFar), Color.White, 0.25f), Color(beach.seaFar), Color(beach.water)),
            startY = horizon,
            endY = h * 0.78f,
        ),
        topLeft = Offset(0f, horizon),
        size = Size(w, h - horizon),
    )
    for (i in 0 until 12) {
        val sxp = (((t * 14f) + i * 173f) % (w + 40f)) - 20f
        // The modulo spreads dashes within 20% of the height below the horizon: at h = 800, i = 4
        // gives 164 mod 160 = 4.
        val syp = horizon + 10f + (i * 41f % (h * 0.20f))
        drawLine(Color.White.copy(alpha = 0.4f), Offset(sxp, syp), Offset(sxp + 22f, syp), strokeWidth = 2.5f)
    }

    // FOREGROUND SAND with an inked outline.
    val sandY = h * 0.74f
    val sand = Path().apply {
        moveTo(0f, h); lineTo(0f, sandY + h * 0.02f)
        // The top edge curves from 0.76h at the left to 0.72h at the right.
        cubicTo(w * 0.25f, sandY - h * 0.05f, w * 0.55f, sandY + h * 0.03f, w, sandY - h * 0.02f)
        lineTo(w, h); close()
    }
    // Stroked before the fill, so the fill hides the inner half and only the outer half reads as
    // an outline.
    drawPath(sand, Toon.INK, style = Stroke(width = 5f, join = StrokeJoin.Round))
    drawPath(
        sand,
        Brush.verticalGradient(
            listOf(Color(beach.sand.crust), Color(beach.sand.sandTop), Color(beach.sand.sandDeep)),
            startY = sandY - h * 0.05f,
            endY = h,
        ),
    )

    // SHELLS along the sands.
    for (i in 0 until 7) {
        val sxP = w * (0.08f + i * 0.13f)
        val syP = h * (0.86f + (i % 3) * 0.035f)
        // The ink oval is 1.5 px larger on each side than the coloured one, leaving a rim.
        drawOval(Toon.INK, topLeft = Offset(sxP - 7f, syP - 5f), size = Size(14f, 10f))
        drawOval(Color(if (i % 2 == 0) beach.sand.shellA else beach.sand.shellB), topLeft = Offset(sxP - 5.5f, syP - 3.5f), size = Size(11f, 7f))
    }

    // TIDE BANDS — lapping over, rolling back, shifting the shoreline; [tideIn] floods them up.
    for (b in 0 until 3) {
        // Rise oscillates in 0..0.06 of the height, and a full tideIn adds 0.12h to every band;
        // with b = 0 and the sine at zero, y = 0.76h.
        val rise = (sin(t * 0.55f + b * 1.3f) * 0.5f + 0.5f) * 0.06f + 0.12f * tideIn
        // Each later band sits 0.045h lower and is more opaque, painting over the one before.
        val y = h * (b * 0.045f + 0.79f - rise)
        val wash = Path().apply {
            moveTo(0f, h); lineTo(0f, y)
            var x = 0f
            // Sampling runs 20 px past w so the wave reaches the right edge.
            while (x <= w + 20f) {
                lineTo(x, y + sin(x * 0.012f + t * (1.2f + b * 0.3f) + b) * h * 0.008f)
                x += 16f
            }
            lineTo(w, h); close()
        }
        drawPath(wash, Color(beach.water).copy(alpha = 0.55f + b * 0.15f))
        val crest = Path().apply {
            moveTo(0f, y)
            var x = 0f
            while (x <= w + 20f) {
                // Must match the wash formula exactly, or the crest drifts off the band's top
                // edge.
                lineTo(x, y + sin(x * 0.012f + t * (1.2f + b * 0.3f) + b) * h * 0.008f)
                x += 16f
            }
        }
        // A wide dark stroke under a thinner foam stroke gives an inked crest line.
        drawPath(crest, Toon.INK.copy(alpha = 0.6f), style = Stroke(width = 5f, join = StrokeJoin.Round))
        drawPath(crest, Color(beach.foam), style = Stroke(width = 2.8f, join = StrokeJoin.Round))
    }

    // HERO — a sand castle with a ground shadow, flanked by two pawns.
    if (hero) {
        // A 330 px tall canvas gives scale 1, and all castle offsets below are in those units.
        val s = h / 330f
        val base = Offset(w * heroX, sandY + h * 0.01f)   // the castle stands ON the sand
        // A shadow 170 units wide, centred on base.x.
        drawOval(Color.Black.copy(alpha = 0.12f), topLeft = Offset(base.x - 85f * s, base.y - 6f * s), size = Size(170f * s, 14f * s))
        with(Toon) { castle(base, s, rise = castleRise, flagWave = sin(t * 3f), flagUp = flagUp) }
        // Two pawns beside the castle, shown once it has fully risen.
        if (castleRise >= 1f) {
            // The pawns stand 100 units left and 96 units right, face each other and sway with
            // lean phases 1.6 apart.
            with(Toon) {
                pawn(Offset(base.x - 100f * s, base.y + 4f * s), s * 1.05f, Shore.crew(0), Shore.crewDeep(0), facing = 1, tilt = sin(t * 2f) * 0.8f)
                pawn(Offset(base.x + 96f * s, base.y + 8f * s), s * 0.95f, Shore.crew(0), Shore.crewDeep(0), facing = -1, tilt = sin(t * 2f + 1.6f) * 0.8f)
            }
        }
    }
}
