/*
 * Drives a CPU figure's turn through a state machine advanced by update: IDLE picks a retreat spot
 * or requests a plan, WALK moves there, THINK waits for deliver, and AIM eases aim and power
 * toward the plan, then fires once and stays DONE. Leaving the AIM phase, or a turn for a non-CPU
 * team, resets it and clears cpuDriving.
 */
package com.soltazo.tidefort.game

import kotlin.math.abs

/**
 * Plays an AI plan for a CPU figure: walks to a retreat spot if there is one,
 * waits for a plan, animates the aim towards it and then fires.
 */
class Pilot(private val b: Battle) {
    private enum class S { IDLE, WALK, THINK, AIM, DONE }
    private var s = S.IDLE
    private var t = 0f
    private var walkTo: Float? = null
    private var plan: Plan? = null
    private var fromAngle = 0f
    var thinking = false
        private set

    /** Invoked when a plan for the current turn is needed. */
    var requestPlan: (() -> Unit)? = null

    fun reset() {
        s = S.IDLE; plan = null; walkTo = null; thinking = false; b.cpuDriving = false
    }

    fun deliver(p: Plan, forTurn: Int) {
        // Drops a plan for another turn or one that arrives outside THINK, so a late result cannot
        // overwrite the current turn.
        if (forTurn == b.turn && s == S.THINK) { plan = p; thinking = false }
    }

    fun update(dt: Float) {
        val cpu = b.team.setup.cpu
        if (b.phase != Phase.AIM || !cpu) { if (s != S.IDLE) reset(); return }
        val f = b.active ?: return
        b.cpuDriving = true
        t += dt
        when (s) {
            S.IDLE -> {
                walkTo = Ai.retreatTarget(b)
                s = if (walkTo != null) S.WALK else S.THINK
                t = 0f
                if (s == S.THINK) { thinking = true; requestPlan?.invoke() }
            }
            S.WALK -> {
                val tx = walkTo ?: 0f
                val d = if (tx > f.x) 1 else -1
                b.moveDirCpu(d)
                val near = abs(f.x - tx) < 6f
                // Gives up walking after 4.5 s, so an unreachable spot never stalls the turn.
                if (near || t > 4.5f) {
                    b.moveDirCpu(0)
                    // brief settle, then plan the shot
                    if (!f.airborne && t > 0.3f) { s = S.THINK; t = 0f; thinking = true; requestPlan?.invoke() }
                } else if (abs(f.vx) < 1f && !f.airborne && t > 1.2f && (t % 1.4f) < dt) {
                    b.jumpCpu()
                }
            }
            S.THINK -> {
                // wait for the plan, then a short wind-up beat
                val p = plan
                if (p != null && t > 0.55f) {
                    fromAngle = f.aimAngle
                    s = S.AIM; t = 0f
                    if (p.weapon.use == Use.LAUNCH || p.weapon.use == Use.THROW
                        || p.weapon.use == Use.TARGET || p.weapon.use == Use.MELEE)
                        b.selectWeaponCpu(p.weapon)
                }
            }
            S.AIM -> {
                val p = plan ?: return
                val k = (t / 0.9f).coerceIn(0f, 1f)
                // Smoothstep easing: k=0.25 gives 0.156 and k=0.5 gives 0.5, so the aim starts and
                // ends slowly.
                val ease = k * k * (3 - 2 * k)
                b.setAim(lerpAngle(fromAngle, p.angle, ease))
                b.aimPowerPreview = p.power * ease
                // Holds the finished aim for about 0.25 s, then fires once.
                if (k >= 1f && t > 1.15f) {
                    s = S.DONE
                    b.aimPowerPreview = 0f
                    when (p.weapon.use) {
                        Use.TARGET -> { b.kiteStrike(p.kiteX, true) }
                        Use.SKIP -> b.fire(0f, 0f, true)
                        else -> b.fire(p.angle, p.power, true)
                    }
                }
            }
            S.DONE -> {}
        }
    }

    /**
     * Takes the shorter arc: going from 3.0 to -3.0, the difference -6.0 wraps to about 0.28.
     */
    private fun lerpAngle(a: Float, target: Float, t: Float): Float {
        var d = target - a
        while (d > Math.PI) d -= Math.PI.toFloat() * 2
        while (d < -Math.PI) d += Math.PI.toFloat() * 2
        return a + d * t
    }
}
