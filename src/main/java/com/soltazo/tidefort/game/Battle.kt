/*
 * Steps projectiles and provides small shared helpers for battles. advance serves both live shells
 * and the AI's ghost shots. It integrates gravity, wind and spin once per call, then moves the
 * shell in sub-steps. Each sub-step checks the map bounds, water, terrain and then live figures,
 * in that order. Clam shells bounce off terrain and figures instead of stopping. A copying shuffle
 * driven by the battle's Rng is also kept here.
 */
package com.soltazo.tidefort.game

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/** Names for seaside figures. */
val NAMES = listOf(
    "Pebble", "Kelp", "Dune", "Shoal", "Brine", "Skerry", "Marram", "Spray", "Drift",
    "Tern", "Wrack", "Cove", "Inlet", "Cockle", "Whelk", "Grit", "Swell", "Foam",
    "Sandpiper", "Bramble", "Ripple", "Shingle", "Lugworm", "Gale",
)

/** Steps a projectile by dt and reports what it touched: terrain, a figure, water or the map's edge. */
fun advance(p: Projectile, dt: Float, terrain: Terrain, figures: List<Figure>, wind: Float, waterY: Float): Touch {
    // age is checked below so a shell ignores its shooter for its first 0.2 seconds.
    p.age += dt
    p.vy += p.gravity * 560f * dt
    p.vx += 150f * wind * p.windFactor * dt
    p.spin += p.vx * 0.02f * dt * 10f
    // Sub-step long steps so fast shells can't tunnel thin terrain.
    val speed = hypot(p.vx.toDouble(), p.vy.toDouble()).toFloat()
    // Uses one sub-step per 3 units travelled, clamped to 1 to 16. Example: speed 900 at dt 1/120
    // moves 7.5 units, which gives 2 sub-steps.
    val sub = ((speed * dt / 3f).toInt()).coerceIn(1, 16)
    val h = dt / sub
    repeat(sub) {
        val px = p.x; val py = p.y
        p.x += p.vx * h; p.y += p.vy * h
        // The map has no top bound, so a shell can fly above it and fall back. It is gone 400
        // units past either side or 50 below the bottom.
        if (p.x < -400 || p.x > terrain.w + 400 || p.y > terrain.h + 50) return Touch.GONE
        // Water is tested before terrain, so a shell below waterY reports WATER even inside solid
        // ground.
        if (p.y > waterY) return Touch.WATER
        if (terrain.solid(p.x, p.y)) {
            if (p.kind == ProjKind.CLAM) {
                // A clam backs up to its pre-step position and is reflected only if it moves into
                // the surface. Its speed is then damped and stops below 30. It reports GROUND only
                // for impacts faster than 60 along the normal, so rolling reports NONE.
                p.x = px; p.y = py
                val nrm = terrain.normal(p.x, p.y, 5)
                val vn = p.vx * nrm[0] + p.vy * nrm[1]
                if (vn < 0) { p.vx -= 2f * vn * nrm[0]; p.vy -= 2f * vn * nrm[1] }
                p.vx *= 0.55f; p.vy *= 0.50f; p.bounces++
                if (hypot(p.vx.toDouble(), p.vy.toDouble()).toFloat() < 30f) { p.vx = 0f; p.vy = 0f }
                return if (abs(vn) > 60) Touch.GROUND else Touch.NONE
            }
            return Touch.GROUND
        }
        for (f in figures) {
            if (!f.alive) continue
            if (f.id == p.shooter && p.age < 0.2f) continue
            val fx = f.cx; val fy = f.cy
            val dx = p.x - fx; val dy = p.y - fy
            // A figure is hit within 15 units of its centre.
            if (dx * dx + dy * dy < 15f * 15f) {
                if (p.kind == ProjKind.CLAM) {
                    p.x = px; p.y = py
                    // The floor of 1 keeps the normal defined when the clam is at the centre.
                    val d = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
                    val nx = dx / d; val ny = dy / d
                    val vn = p.vx * nx + p.vy * ny
                    if (vn < 0) { p.vx -= 2f * vn * nx; p.vy -= 2f * vn * ny }
                    p.vx *= 0.5f; p.vy *= 0.5f
                    return if (abs(vn) > 60) Touch.FIGURE else Touch.NONE
                }
                return Touch.FIGURE
            }
        }
    }
    return Touch.NONE
}

/** Direction to aim from a drag delta in world space. */
fun aimAngleFromDrag(dx: Float, dy: Float): Float =
    atan2(-dy.toDouble(), -dx.toDouble()).toFloat()

/**
 * Runs a Fisher–Yates pass over a copy, so the receiver is left unchanged.
 */
private fun <T> List<T>.shuffledWith(rng: Rng): List<T> {
    val a = toMutableList(); for (i in a.size - 1 downTo 1) { val j = rng.i(0, i); val t = a[i]; a[i] = a[j]; a[j] = t }; return a
}
