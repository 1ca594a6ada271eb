/*
 * Holds shared tuning constants for the fixed-step simulation, where STEP gives 120 gameplay
 * updates per second.
 */
package com.soltazo.tidefort.game

/** Fixed-step world constants. */
object Phys {
    const val GRAVITY = 560f
    const val STEP = 1f / 120f     // fixed gameplay timestep
    const val WALK = 62f
    const val CLIMB = 7
    const val FALL_SAFE = 360f
    const val SAND_PER_POINT = 100f
    const val SAND_MAX = 100f
    const val BRUSH = 8f
    const val RETREAT = 3f
    const val BUILD_RANGE = 320f
    const val WIND_ACCEL = 150f
}
