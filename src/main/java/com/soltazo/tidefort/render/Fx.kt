/*
 * Runs particles and short-lived effects. Particles live in 900-slot parallel arrays, where a null
 * kind marks a free slot. emit finds a free slot starting at a moving cursor, and update applies
 * per-kind motion and frees expired slots. Rings, floating texts and flashes are lists that update
 * ages and prunes. Shake, zoom punch and screen flash are decaying scalars that kick raises. With
 * reduceMotion set, bursts are halved and kick leaves the punch and flash alone.
 */
package com.soltazo.tidefort.render

import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

class Fx {
    val cap = 900
    val kind = arrayOfNulls<ParticleKind>(cap)
    val x = FloatArray(cap); val y = FloatArray(cap)
    val vx = FloatArray(cap); val vy = FloatArray(cap)
    val life = FloatArray(cap); val maxLife = FloatArray(cap)
    val size = FloatArray(cap); val rot = FloatArray(cap)
    val color = IntArray(cap)
    /**
     * Where the next free-slot search starts. When every slot is live, the slot at the cursor,
     * just after the last one written, is overwritten.
     */
    private var cursor = 0
    var count = 0
        private set
    var reduceMotion = false

    fun emit(k: ParticleKind, px: Float, py: Float, pvx: Float, pvy: Float, lifeS: Float, sz: Float, c: Int) {
        var i = -1
        for (n in 0 until cap) {
            val j = (cursor + n) % cap
            if (kind[j] == null) { i = j; break }
        }
        if (i < 0) i = cursor
        cursor = (i + 1) % cap
        // count rises only when a free slot is taken, so overwriting a live particle leaves it
        // unchanged.
        if (kind[i] == null) count++
        kind[i] = k; x[i] = px; y[i] = py; vx[i] = pvx; vy[i] = pvy
        life[i] = lifeS; maxLife[i] = lifeS; size[i] = sz; color[i] = c
        // The initial rotation is random in [0, 6.28).
        rot[i] = Random.nextFloat() * 6.28f
    }

    fun burst(k: ParticleKind, px: Float, py: Float, n: Int, speed: Float, lifeS: Float, sz: Float, colors: IntArray, up: Float = 0f, spread: Float = 1f) {
        // Under reduceMotion the count is halved with a minimum of one: n = 5 gives 2, and n = 1
        // gives 1.
        val m = if (reduceMotion) (n * 0.5f).toInt().coerceAtLeast(1) else n
        repeat(m) {
            // Angles centre on -π/2, toward negative y, opposite the positive-y gravity used in
            // update. Spread 1 covers the full circle, and spread 0.5 covers only the upper half.
            val a = ((Random.nextFloat() * 2f - 1f) * PI * spread - PI / 2).toFloat()
            // Each particle gets 35% to 100% of the given speed.
            val s = speed * (0.35f + Random.nextFloat() * 0.65f)
            // Life varies from 60% to 120% and size from 60% to 130%, and up is subtracted from
            // the vertical velocity as an extra upward push.
            emit(k, px, py, cos(a) * s, sin(a) * s - up, lifeS * (0.6f + Random.nextFloat() * 0.6f), sz * (0.6f + Random.nextFloat() * 0.7f), colors[Random.nextInt(colors.size)])
        }
    }

    // Short-lived rings, floating texts and flashes
    val rings = ArrayList<Ring>()
    val floaters = ArrayList<Floater>()
    val flashes = ArrayList<Flash>()

    class Ring(var x: Float, var y: Float, var r0: Float, var r1: Float, var t: Float, val dur: Float, val color: Color, val width: Float)
    class Floater(var x: Float, var y: Float, val text: String, val color: Color, var t: Float, val dur: Float, val big: Boolean)
    class Flash(var x: Float, var y: Float, var r: Float, var t: Float, val dur: Float)

    fun ring(px: Float, py: Float, r0: Float, r1: Float, dur: Float, c: Color, w: Float) {
        rings += Ring(px, py, r0, r1, 0f, dur, c, w)
    }

    fun float(px: Float, py: Float, text: String, c: Color, big: Boolean = false) {
        floaters += Floater(px, py, text, c, 0f, if (big) 1.6f else 1.1f, big)
    }

    fun flash(px: Float, py: Float, r: Float) { flashes += Flash(px, py, r, 0f, 0.16f) }

    var shake = 0f
    var shakeOn = true
    var zoomPunch = 0f
    var screenFlash = 0f

    fun kick(shakeAmt: Float, zoom: Float = 0f, flashAmt: Float = 0f) {
        // Kicks only raise values toward the strongest request and never lower an effect already
        // running.
        if (shakeOn && !reduceMotion) shake = max(shake, shakeAmt)
        if (!reduceMotion) {
            zoomPunch = max(zoomPunch, zoom)
            screenFlash = max(screenFlash, flashAmt)
        }
    }

    fun update(dt: Float, waterY: Float) {
        for (i in 0 until cap) {
            val k = kind[i] ?: continue
            life[i] -= dt
            // An expired slot is freed and uncounted before any motion is applied to it.
            if (life[i] <= 0f) { kind[i] = null; count--; continue }
            when (k) {
                ParticleKind.SAND -> { vy[i] += 640f * dt; vx[i] *= 1f - dt * 0.6f; rot[i] += vx[i] * dt * 0.05f }
                // A drop dies once it is below waterY + 2 and still falling.
                ParticleKind.DROP -> { vy[i] += 620f * dt; if (y[i] > waterY + 2f && vy[i] > 0f) life[i] = 0f }
                ParticleKind.DUST -> { vx[i] *= 1f - dt * 2.5f; vy[i] = vy[i] * (1f - dt * 2.5f) - dt * 14f; size[i] += dt * 14f }
                ParticleKind.SPARK -> { vx[i] *= 1f - dt * 4f; vy[i] = vy[i] * (1f - dt * 4f) + dt * 60f }
                // Bubble velocity is assigned each frame rather than accumulated, giving a wobble.
                // The bubble dies once it rises above waterY.
                ParticleKind.BUBBLE -> { vy[i] = -40f - sin(life[i] * 9f) * 20f; vx[i] = sin(life[i] * 7f + i) * 14f; if (y[i] < waterY) life[i] = 0f }
                ParticleKind.CONFETTI -> { vy[i] = vy[i] * (1f - dt * 1.5f) + dt * 120f; vx[i] *= 1f - dt * 1.2f; rot[i] += dt * 8f }
            }
            x[i] += vx[i] * dt; y[i] += vy[i] * dt
        }
        // Each lambda advances the effect's time and reports expiry in one pass, so aged effects
        // are removed in place.
        rings.removeAll { it.t += dt; it.t >= it.dur }
        // Big floaters rise more slowly, at 18 versus 38 units per second, and last 1.6 s instead
        // of 1.1 s.
        floaters.removeAll { it.t += dt; it.y -= (if (it.big) 18f else 38f) * dt; it.t >= it.dur }
        flashes.removeAll { it.t += dt; it.t >= it.dur }
        // These are linear decays per second. For example, a shake of 0.8 reaches zero after 0.5
        // s.
        shake = max(shake - dt * 1.6f, 0f)
        zoomPunch = max(zoomPunch - dt * 0.35f, 0f)
        screenFlash = max(screenFlash - dt * 3f, 0f)
    }

    /**
     * The cursor is kept, so the next emit searches from where it left off.
     */
    fun clear() {
        for (i in 0 until cap) kind[i] = null
        count = 0; rings.clear(); floaters.clear(); flashes.clear()
        shake = 0f; zoomPunch = 0f; screenFlash = 0f
    }
}
