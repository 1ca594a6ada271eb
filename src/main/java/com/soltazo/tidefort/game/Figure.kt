/*
 * Holds a figure's position, velocity, health and animation state, all as mutable fields that
 * outside code sets.
 */
package com.soltazo.tidefort.game

class Figure(
    val id: Int,
    val team: Int,
    val name: String,
    x: Float,
    y: Float,
) {
    var x = x
    var y = y
    var vx = 0f
    var vy = 0f
    var facing = 1
    var hp = 100
    var shownHp = 100f
    var alive = true
    var airborne = false
    var walkPhase = 0f
    var aimAngle = -0.7f
    var hurtThisTurn = false
    var squash = 0f
    var deathT = 0f
    var drowned = false
    var flash = 0f
    var spin = 0f

    /** team that last hit this figure, -1 if none */
    var lastHitByTeam = -1

    val cx get() = x
    /**
     * y marks the figure's bottom, so its centre is one radius R, 11 units, above it.
     */
    val cy get() = y - R

    companion object {
        const val R = 11f
    }
}
