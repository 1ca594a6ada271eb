/*
 * Describes a team's colour, whether the CPU controls it, and its difficulty.
 */
package com.soltazo.tidefort.game

class TeamSetup(
    val color: Int,
    val cpu: Boolean,
    val difficulty: Int = 1
)
