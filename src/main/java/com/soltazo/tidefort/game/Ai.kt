/*
 * Chooses a move for the computer-controlled active figure and finds higher ground when the tide
 * comes close. plan tries four sources in a fixed order and keeps the highest-scoring Plan. First
 * it checks a paddle push on adjacent enemies. Next it sweeps angle and power for each ranged
 * weapon, simulating every shot with ghost, which runs the shared advance stepper, and scoring the
 * landing point through est. A kite drop is tried only if nothing reached 40, and a fixed lob at
 * the nearest enemy only if nothing beat 0. The winner is then perturbed by noise that shrinks
 * with difficulty.
 */
package com.soltazo.tidefort.game

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object Ai {

    /**
     * Returns only an x coordinate, or null when the figure is not near the coming water or no
     * probe finds ground that is clearly higher. World y grows downward, so a smaller y means
     * higher ground.
     */
    fun retreatTarget(b: Battle): Float? {
        val f = b.active ?: return null
        // Only searches when the figure stands within 44 units above nextWaterY, or lower.
        if (f.y < b.nextWaterY - 34f - 10f) return null
        var bestX: Float? = null
        var bestY = f.y
        val offsets = listOf(-220, -160, -110, -60, 60, 110, 160, 220)
        for (dx in offsets) {
            val cx = (f.x + dx).toInt()
            // Each probe starts 140 units above the figure. Example: figure at y=400,
            // nextWaterY=430, probe surface 380: 380 < 388 and 380 < 396, so that x is taken.
            val sy = b.terrain.surfaceBelow(cx, (f.y - 140).toInt()).toFloat()
            if (sy < bestY - 12f && sy < b.nextWaterY - 34f) {
                bestY = sy; bestX = cx.toFloat()
            }
        }
        return bestX
    }

    fun plan(b: Battle): Plan {
        // With no active figure there is nothing to plan, so it skips with score 0.
        val me = b.active ?: return Plan(Weapon.SKIP, 0f, 0f, score = 0f)
        val ts = b.team
        // Clamped because it indexes the four-entry noise tables.
        val diff = ts.setup.difficulty.coerceIn(0, 3)
        val enemies = b.figures.filter { it.alive && it.team != me.team }
        var best = Plan(Weapon.SKIP, 0f, 0f, score = 0f)

        // 1) melee paddle if adjacent
        for (e in enemies) {
            val dx = e.cx - me.cx
            val dy = e.cy - me.cy
            // Adjacent means within 34 units horizontally and 22 vertically of this figure's
            // centre.
            if (abs(dx) < 34f && abs(dy) < 22f) {
                val dir = if (dx >= 0) 1 else -1
                // bonus big if pushing into water
                val toWater = edgeToWater(b, e.x, dir)
                // Scores 92 if the push sends the enemy toward water, 67 if the enemy has 22 hp or
                // less, and 22 otherwise.
                val s = 22f + if (toWater) 70f else if (e.hp <= 22) 45f else 0f
                // Angle 0 pushes right and PI pushes left, always at full power.
                if (s > best.score) best = Plan(Weapon.PADDLE, if (dir > 0) 0f else PI.toFloat(), 1f, score = s)
            }
        }
        // 2) ranged ghost-trace search across angle & power
        val candidates = arrayListOf(Weapon.CONCH, Weapon.CLAM)
        // CONCH and CLAM are always tried, while the other two weapons are tried only while the
        // team has ammo.
        if (ts.hasAmmo(Weapon.COCONUT)) candidates.add(Weapon.COCONUT)
        if (ts.hasAmmo(Weapon.URCHIN)) candidates.add(Weapon.URCHIN)
        val friends = b.figures.filter { it.alive && it.team == me.team }
        for (w in candidates) {
            // Angles run from -172 to 8 degrees in steps of 5, giving 37 values, and negative
            // angles aim upward. Powers run from 0.22 to 1.0 in steps of 0.06, giving 14 values,
            // so each weapon is simulated 518 times.
            var deg = -172
            while (deg <= 12) {
                val ang = (deg * PI / 180.0).toFloat()
                var pw = 0.22f
                // The 1.001 bound lets the last power step, about 1.0, survive float rounding.
                while (pw <= 1.001f) {
                    val hit = ghost(b, me, w, ang, pw)
                    if (hit != null) {
                        val s = score(b, hit[0], hit[1], w, enemies, friends) * weaponBias(w, ts)
                        if (s > best.score) best = Plan(w, ang, pw, score = s)
                    }
                    pw += 0.06f
                }
                deg += 5
            }
        }
        // 3) kite drop on clustered enemies when no good shot was found
        if (ts.hasAmmo(Weapon.KITE) && best.score < 40f) {
            for (e in enemies) {
                // The count includes e itself, so each cluster scores at least 26, plus 20 when e
                // sits within 70 units above waterY. Example: two enemies together and one friend
                // nearby give 52 - 40 = 12.
                val clusterScore = enemies.count {
                    abs(it.x - e.x) < 70f
                } * 26f + if (e.cy > b.waterY - 70) 20f else 0f
                val friendsNear = friends.count { abs(it.x - e.x) < 80f } * 40f
                val s = clusterScore - friendsNear
                // The drop x is offset by wind times 60.
                if (s > best.score) best = Plan(Weapon.KITE, 0f, 0f, e.x + b.wind * 60f, s)
            }
        }
        // 4) last resort: lob at nearest enemy
        if (best.score <= 0f) {
            // If there are no enemies, this returns without any jitter.
            val t = enemies.minByOrNull { hypot(it.cx - me.cx, it.cy - me.cy) }
                ?: return best
            // Aims about 49 degrees upward toward the side the target is on, using the mirrored
            // angle when the target is to the left.
            best = Plan(Weapon.CONCH, if (t.cx >= me.cx) -0.85f else 0.85f - PI.toFloat(), 0.62f, score = 1f)
        }
        // difficulty jitter
        val jA = (b.rng.f(-1f, 1f) * angleNoiseDeg[diff] * PI / 180).toFloat()
        val jP = (b.rng.f(-1f, 1f) * powerNoise[diff])
        when (best.weapon.use) {
            Use.LAUNCH, Use.THROW -> best = Plan(
                best.weapon, best.angle + jA, (best.power + jP).coerceIn(0.1f, 1f),
                score = best.score
            )

            // Kite noise scales with 4 - diff, so the factor is 72 at difficulty 0 and 18 at
            // difficulty 3. Plans of any other use pass through unchanged.
            Use.TARGET -> best = Plan(
                best.weapon, 0f, 0f,
                best.kiteX + b.rng.f(-1f, 1f) * (4 - diff) * 18f, best.score
            )

            else -> {}
        }
        return best
    }

    /**
     * Scales a shot's score by weapon, so a coconut must score 25% more than a conch to win.
     */
    private fun weaponBias(w: Weapon, t: Team) = when (w) { // per-weapon score multiplier
        Weapon.CONCH -> 1.0f; Weapon.COCONUT -> 0.80f; Weapon.URCHIN -> 0.85f
        Weapon.CLAM -> 0.95f; else -> 1.0f
    }

    /** Simulates a shot. Returns the landing position, or null if it falls into water or leaves the map. */
    fun ghost(b: Battle, me: Figure, w: Weapon, angle: Float, power: Float):
            FloatArray? {
        // The shell spawns 15 units out along the aim direction.
        val ca = cos(angle); val sa = sin(angle)
        val kind = when (w) {
            Weapon.COCONUT -> ProjKind.COCONUT; Weapon.URCHIN -> ProjKind.URCHIN
            Weapon.CLAM -> ProjKind.CLAM; else -> ProjKind.CONCH
        }
        val p = Projectile(
            kind, me.cx + ca * 15f, me.cy + sa * 15f, ca * w.speed * power,
            sa * w.speed * power, me.team, me.id, w.radius, w.damage, w.wind,
            w.gravity, w.fuse
        )
        // Steps at 120 Hz for at most 6 simulated seconds, which is about 720 steps. A shot still
        // flying after that counts as a miss.
        val dt = Phys.STEP
        var t = 0f
        while (t < 6f) {
            when (advance(p, dt, b.terrain, b.figures, b.wind, b.waterY)) {
                Touch.GROUND, Touch.FIGURE -> {
                    // clams keep tumbling until their fuse runs out
                    if (kind != ProjKind.CLAM) return floatArrayOf(p.x, p.y)
                }

                Touch.WATER, Touch.GONE -> return null
                Touch.NONE -> {}
            }
            if (kind == ProjKind.CLAM) {
                // A clam's landing is wherever it rests when its fuse runs out.
                p.fuse -= dt; if (p.fuse <= 0f) return floatArrayOf(p.x, p.y)
            }
            t += dt
        }
        return null
    }

    private fun score(
        b: Battle, x: Float, y: Float, w: Weapon,
        enemies: List<Figure>, friends: List<Figure>
    ): Float {
        // Each enemy in reach adds its estimated damage. It adds 45 more if that damage would
        // kill, and 18 more if the enemy is within 70 units above nextWaterY.
        var s = 0f
        val r = w.radius
        for (e in enemies) {
            val d = est(e, x, y, r, w.damage)
            if (d > 0) {
                s += d.toFloat()
                if (e.hp - d <= 0) s += 45f
                if (e.cy > b.nextWaterY - 70f) s += 18f
            }
        }
        for (f in friends) {
            val d = est(f, x, y, r, w.damage)
            // Friendly damage costs 1.6 times its value, plus 80 if it would kill the friend.
            if (d > 0) s -= d * 1.6f + if (f.hp - d <= 0) 80f else 0f
        }
        if (w == Weapon.URCHIN) s *= 1.15f
        return s
    }
    /**
     * Damage falls off linearly from full at the centre to 35% at reach = 11 + radius, with a
     * minimum of 1 inside reach. Example: radius 25, distance 18 gives k = 0.5 and 67.5% of
     * damage.
     */
    private fun est(f: Figure, x: Float, y: Float, r: Float, dmg: Int): Int {
        val d = hypot(f.cx - x, f.cy - y)
        val reach = Figure.R + r
        if (d >= reach) return 0
        val k = 1f - d / reach
        return (dmg * (0.35f + 0.65f * k)).toInt().coerceAtLeast(1)
    }

    private fun edgeToWater(b: Battle, x: Float, dir: Int): Boolean {
        // Probes the ground 90 units beyond x in the push direction, starting at the top of the
        // map. It reports water when that surface is within 20 units above waterY, or lower.
        val y = b.terrain.surfaceBelow((x + dir * 90).toInt(), 0)
        return y > b.waterY - 20f
    }
    /**
     * Both tables are indexed by difficulty 0 to 3, with less noise as difficulty rises.
     */
    private val angleNoiseDeg = floatArrayOf(9f, 5f, 2.4f, 0.9f)
    private val powerNoise = floatArrayOf(0.10f, 0.055f, 0.028f, 0.012f)
}
