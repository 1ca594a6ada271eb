/*
 * Declares a closed set of immutable event records that carry only plain values such as positions,
 * flags and team or figure indices, so a consumer can handle them with an exhaustive `when` over
 * the sealed type.
 */
package com.soltazo.tidefort.game

/** Events the sim emits. */
sealed interface Ev {
    data class TurnStart(val team: Int, val figure: Int, val cpu: Boolean) : Ev
    /**
     * Events with no payload are singleton data objects, so every emission is the same instance
     * and compares equal to any other.
     */
    data object Denied : Ev
    data class Jump(val x: Float, val y: Float) : Ev
    data class Land(val x: Float, val y: Float, val hard: Boolean) : Ev
    data class Step(val x: Float, val y: Float) : Ev
    data class Kite(val targetX: Float, val fromLeft: Boolean) : Ev
    data class Swat(val x: Float, val y: Float, val hit: Boolean) : Ev
    data class Callout(val kind: CalloutKind) : Ev
    data class Dig(val x: Float, val y: Float, val angle: Float) : Ev
    data class Bounce(val x: Float, val y: Float) : Ev
    data class Plunk(val x: Float, val y: Float) : Ev
    data class Blast(val x: Float, val y: Float, val r: Float, val team: Int, val hits: Int, val heavy: Boolean) : Ev
    data class Built(val x: Float, val y: Float, val amount: Float) : Ev
    data class Fired(
        val weapon: Weapon,
        val x: Float,
        val y: Float,
        val power: Float,
    ) : Ev
    data class Hurt(val figure: Int, val dmg: Int, val x: Float, val y: Float) : Ev
    data class Down(
        val figure: Int,
        val cause: Cause,
        val x: Float,
        val y: Float,
        val team: Int,
    ) : Ev
    data class Splash(val x: Float, val y: Float, val big: Boolean) : Ev
    /**
     * Holds both the old and the new level, so a listener can react to the change without tracking
     * the previous level itself.
     */
    data class TideTurn(val fromY: Float, val toY: Float) : Ev
    data object FuseTick : Ev
    data class Over(val winner: Int) : Ev
}
