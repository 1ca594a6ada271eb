/*
 * Tracks one side's figures, score and resources. ammo is indexed by Weapon ordinal and starts at
 * each weapon's defaultAmmo.
 */
package com.soltazo.tidefort.game

class Team(val index: Int, val setup: TeamSetup) {
    val figures = ArrayList<Figure>()
    var nextFigure = 0
    var damageDealt = 0
    var knockouts = 0
    var sand = 0f
    var sandBuilt = 0f
    val ammo = IntArray(Weapon.entries.size) { Weapon.entries[it].defaultAmmo }
    var lastWeapon: Weapon = Weapon.CONCH

    val alive get() = figures.any { it.alive }
    /**
     * Clamps the negative hp of living figures to zero, so the total never goes below zero.
     */
    val totalHp get() = figures.sumOf { if (it.alive) maxOf(it.hp, 0) else 0 }
    val shownTotal get() = figures.sumOf { if (it.alive) maxOf(it.shownHp.toDouble(), 0.0) else 0.0 }.toFloat()
    /**
     * Only a count of exactly zero blocks a weapon.
     */
    fun hasAmmo(w: Weapon) = ammo[w.ordinal] != 0
}
