/*
 * Builds a Terrain mask for an IslandSpec in a fixed order: a ground profile from blended island
 * bumps and sine noise, then caves, boulders and castles. Every random value comes from one Rng
 * seeded from the spec and is drawn in that order, so the same spec gives the same island, and
 * reordering the draws changes every island. Boulder cells hold 2, and later steps leave them
 * alone: carving skips them and rect fills only empty cells.
 */
package com.soltazo.tidefort.game

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Deterministic island generator. Same IslandSpec twice -> same island.
 */
object IslandGen {
    /**
     * The mask is a row-major W by H byte array indexed y * W + x, with y growing downward.
     */
    const val W = 2400
    const val H = 1200
    const val SEA_Y = 900f

    fun build(spec: IslandSpec): Terrain {
        val rng = Rng(spec.seed * 7919 + 17)
        val t = Terrain(W, H, spec.beach.sand, spec.seed)
        val mask = t.mask
        val ground = FloatArray(W)

        // Island centers spread across the beach, jittered.
        val n = spec.islands.coerceIn(1, 4)
        val margin = 130f
        val span = (W - 2 * margin) / n
        val cxs = FloatArray(n) { i -> margin + span * (i + 0.5f) + rng.f(-span * 0.08f, span * 0.08f) }
        // Each island's half-width.
        val wRad = FloatArray(n) { rng.f(0.4f, 0.47f) * span }
        val topY = FloatArray(n) { rng.f(330f, 470f) } // island peak height above the sea line

        // Layered sine noise -> coastline. Random phases make each seed unique.
        val p1 = rng.f(0f, 6.28f)
        val p2 = rng.f(0f, 6.28f)
        val p3 = rng.f(0f, 6.28f)

        val f1 = rng.f(0.004f, 0.007f) // broad rolling hills
        val f2 = rng.f(0.011f, 0.017f) // medium bumps
        val f3 = rng.f(0.028f, 0.040f) // fine detail

        val floorY = SEA_Y + 180f // seabed level

        // Per column: a smooth 0..1 "island-ness" rises over each island's
        // span and reaches 1 at its center, and the column's surface height is a
        // blend between the seabed and the island top.
        for (x in 0 until W) {
            // Where islands overlap, the one with the highest profile at this column sets both the
            // blend weight and the peak height.
            var island = 0f
            var iTop = 0f
            for (i in 0 until n) {
                val d = abs(x - cxs[i]) / wRad[i]
                // The profile is 1 at the centre and 0 at the rim; at d = 0.5 it is about 0.87, so
                // the top stays broad.
                val a = if (d >= 1f) 0f else (1f - d.pow(2.6f)).pow(0.75f)
                if (a > island) { island = a; iTop = topY[i] }
            }
            val noise = sin(x * f1 + p1) * 60f + sin(x * f2 + p2) * 26f * spec.roughness + sin(x * f3 + p3) * 9f * spec.roughness
            val seaSurf = SEA_Y - iTop - noise // ground height above sea line, before blending
            // When island is 0 the column stays at the seabed, 1080; when it is 1 the column takes
            // the full noisy height.
            val surf = floorY + (seaSurf - floorY) * island
            ground[x] = surf
            // Fills from the surface down to the bottom row; a surface at or below H fills
            // nothing.
            val sy = surf.toInt().coerceIn(0, H)
            for (y in sy until H) mask[y * W + x] = SAND
        }

        // Caves: carve ellipses through the island bodies.
        val caves = spec.caves
        repeat(caves) {
            val ci = rng.i(0, n - 1)
            val cx = cxs[ci] + rng.f(-wRad[ci] * 0.5f, wRad[ci] * 0.5f)
            val sxi = cx.toInt().coerceIn(0, W - 1)
            // Cave centres lie 110 to 190 below the surface and are kept only if they are still 40
            // above the sea line, so seabed columns never get caves.
            val cy = ground[sxi] + rng.f(110f, 190f)
            if (cy < SEA_Y - 40f) {
                val rx = rng.f(60f, 120f)
                val ry = rng.f(28f, 46f)
                ellipse(t, cx, cy, rx, ry, rng.f(-0.35f, 0.35f), AIR)
            }
        }

        // Boulders resting on the ground.
        repeat(spec.rocks) {
            val rx = rng.f(margin, W - margin)
            val gy = ground[rx.toInt()]
            // Boulders are placed only on ground at least 30 above the sea line, and each centre
            // is sunk a quarter radius into that ground.
            if (gy < SEA_Y - 30f) {
                val rr = rng.f(20f, 38f)
                blob(t, rx, gy + rr * 0.25f, rr, rng, ROCK)
            }
        }

        // Castles: fortress structures standing on the ground, distributed
        // round-robin across the islands.
        repeat(spec.castles) { i ->
            val island = i % n
            val cx = cxs[island] + rng.f(-wRad[island] * 0.45f, wRad[island] * 0.45f)
            // The base sits at the deepest ground within 60 columns, and the castle is skipped
            // unless that point is 60 above the sea line.
            val gndY = lowestAround(ground, cx.toInt(), 60)
            if (gndY < SEA_Y - 60f) castle(t, cx, gndY, rng)
        }

        t.paintAll()
        t.clearDirty()
        return t
    }

    /** lowest point of the ground (largest y) within ±r around x */
    private fun lowestAround(ground: FloatArray, x: Int, r: Int): Float {
        var lo = 0f
        var i = (x - r).coerceAtLeast(0)
        val hi = (x + r).coerceAtMost(W - 1)
        while (i <= hi) { lo = max(lo, ground[i]); i++ }
        return lo
    }

    /** A free-standing stone castle: central keep, crenellations, and two
     *  taller towers flanking it. */
    private fun castle(t: Terrain, cx: Float, groundY: Float, rng: Rng) {
        val keepW = rng.f(90f, 130f)
        val keepH = rng.f(60f, 85f)
        // keep block (extend a bit below ground so it reads as planted on top)
        rect(t, cx - keepW / 2, groundY - keepH, keepW, keepH + 30f)
        crenels(t, cx - keepW / 2, groundY - keepH, keepW)
        // two towers, taller than the keep
        val towerW = rng.f(34f, 44f)
        for (side in listOf(-1, 1)) {
            val tx = cx + side * (keepW / 2) - towerW / 2
            val th = keepH + rng.f(30f, 60f)
            rect(t, tx, groundY - th, towerW, th + 30f)
            crenels(t, tx - 4, groundY - th, towerW + 8)
        }
        // arched gate notch
        if (rng.chance(0.7f)) ellipse(t, cx, groundY - 8f, keepW * 0.20f, keepH * 0.42f, 0f, AIR)
    }

    private fun crenels(t: Terrain, x: Float, topY: Float, w: Float) {
        // For w = 100 this gives count 6 and gap ≈ 16.7, with merlons in slots 0, 2 and 4, each
        // overlapping the top by one row.
        val count = (w / 16f).toInt().coerceAtLeast(2)
        val gap = w / count
        for (i in 0 until count) if (i % 2 == 0) rect(t, x + i * gap, topY - 12f, gap, 13f)
        // a ledge under the crenellations
        rect(t, x - 3f, topY - 1f, w + 6f, 5f)
    }

    private fun rect(t: Terrain, x: Float, y: Float, w: Float, h: Float) {
        val mask = t.mask
        val x0 = x.toInt().coerceAtLeast(0); val y0 = y.toInt().coerceAtLeast(0)
        val x1 = (x + w).toInt().coerceAtMost(W); val y1 = (y + h).toInt().coerceAtMost(H)
        for (yy in y0 until y1) for (xx in x0 until x1) {
            // only fill empty cells
            if (mask[yy * W + xx] == AIR) mask[yy * W + xx] = SAND
        }
    }

    private fun ellipse(t: Terrain, cx: Float, cy: Float, rx: Float, ry: Float, tilt: Float, m: Byte) {
        val mask = t.mask
        // Scans a square two cells wider than the larger radius, so the ellipse stays inside it at
        // any tilt.
        val r = max(rx, ry).toInt() + 2
        val c = cos(tilt)
        val s = sin(tilt)
        for (dy in -r..r) for (dx in -r..r) {
            val px = (cx + dx).toInt(); val py = (cy + dy).toInt()
            if (px !in 0 until W || py !in 0 until H) continue
            val u = dx * c + dy * s
            val v = -dx * s + dy * c
            if ((u * u) / (rx * rx) + (v * v) / (ry * ry) <= 1f) {
                if (m == AIR && mask[py * W + px] == ROCK) continue // carving never removes rock
                mask[py * W + px] = m
            }
        }
    }

    /** A lumpy blob — radius-modulated ellipse for natural silhouettes. */
    private fun blob(t: Terrain, cx: Float, cy: Float, r: Float, rng: Rng, m: Byte) {
        val mask = t.mask
        // random angular lobes
        val lobes = FloatArray(7) { rng.f(0.78f, 1.12f) }
        val rr = (r * 1.2f).toInt()
        for (dy in -rr..rr) for (dx in -rr..rr) {
            val px = (cx + dx).toInt(); val py = (cy + dy).toInt()
            if (px !in 0 until W || py !in 0 until H) continue
            // Maps the angle onto 0..7, one unit per lobe; the % 7 wraps the case where the angle
            // maps to exactly 7.
            val ang = (atan2(dy.toFloat(), dx.toFloat()) + Math.PI).toFloat() / 6.2831855f * 7f
            val i0 = ang.toInt() % 7
            val i1 = (i0 + 1) % 7
            val lf = ang - ang.toInt()
            val lobe = lobes[i0] * (1 - lf) + lobes[i1] * lf
            val er = r * lobe
            // The 1.25 weight on dy makes the blob about 0.89 as tall as it is wide; the 1.2r scan
            // covers the largest lobe, 1.12r.
            if (dx * dx + dy * dy * 1.25f <= er * er) mask[py * W + px] = m
        }
    }
}
