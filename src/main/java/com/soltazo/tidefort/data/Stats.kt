/*
 * Holds a player's running game counters in a read-only record for kotlinx.serialization; each
 * field defaults to zero or empty, so keys missing from decoded data start fresh.
 */
package com.soltazo.tidefort.data

import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val battles: Int = 0, val wins: Int = 0,
    val campaignWins: Int = 0, val skirmishWins: Int = 0,
    val partyGames: Int = 0,
    val blastKos: Int = 0, val waterKos: Int = 0, val fallKos: Int = 0,
    val figuresLost: Int = 0, val damage: Long = 0,
    val sandSculpted: Int = 0, val longestShot: Int = 0,
    val biggestHit: Int = 0, val shots: Int = 0,
    val recent: List<Int> = emptyList(),
)
