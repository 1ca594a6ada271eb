/*
 * Lists nine weapons, each with a Use, a starting ammo count and optional tuning; unset fields
 * keep their defaults, such as gravity 1 and endsTurn true.
 */
package com.soltazo.tidefort.game

enum class Weapon(
    val use: Use,
    val defaultAmmo: Int,
    val speed: Float = 0f,
    val wind: Float = 0f,
    val gravity: Float = 1f,
    val radius: Float = 0f,
    val damage: Int = 0,
    val fuse: Float = 0f,
    val endsTurn: Boolean = true,
) {
    CONCH(Use.LAUNCH, -1, speed = 930f, wind = 1.00f, radius = 46f, damage = 45),
    CLAM(Use.THROW, -1, speed = 760f, wind = 0f, radius = 50f, damage = 48, fuse = 3f),
    URCHIN(Use.LAUNCH, 2, speed = 880f, wind = 1.00f, radius = 34f, damage = 26),
    COCONUT(Use.LAUNCH, 1, speed = 820f, wind = 0f, gravity = 1.25f, radius = 68f, damage = 62),
    KITE(Use.TARGET, 1, radius = 34f, damage = 24),
    PADDLE(Use.MELEE, -1, damage = 22),
    SPADE(Use.DIG, -1),
    /**
     * This is the only entry whose use does not end the turn.
     */
    SCULPT(Use.SCULPT, -1, endsTurn = false),
    SKIP(Use.SKIP, -1);
}
