/*
 * Holds one projectile's mutable flight state, with its own gravity and wind factor. originX and
 * originY keep the launch position while x and y move.
 */
package com.soltazo.tidefort.game

/** In-flight projectile. */
class Projectile(
    val kind: ProjKind,
    var x: Float, var y: Float,
    var vx: Float, var vy: Float,
    val team: Int, val shooter: Int,
    val radius: Float,
    val damage: Int,
    val windLoft: Float,
    val gravity: Float,
    var fuse: Float = 0f,
    var delay: Float = 0f
) {
    val originX = x; val originY = y
    var age = 0f
    var bounces = 0
    var spin = 0f
    var alive = true
}
