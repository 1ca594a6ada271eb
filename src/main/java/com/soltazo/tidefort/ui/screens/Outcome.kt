/*
 * Bundles a result summary as read-only values; the HUD's nullable outcome field holds one and
 * stays null until a result is assigned.
 */
package com.soltazo.tidefort.ui.screens

import com.soltazo.tidefort.game.Cause

class Outcome(
    val won: Boolean,
    val winnerTeam: Int,
    val winnerColor: Int,
    val stars: Int,
    val damage: Int,
    val kos: Int,
    val washed: Int,
    val sand: Int,
    val longest: Int,
    val rounds: Int,
    val lostAll: Boolean,
    val lastCause: Cause?,
    val lastBy: Int,
    val party: Boolean,
    val noLoss: Boolean,
    val withinPar: Boolean
)
