/*
 * Turns a campaign level into a BattleSetup and puts the human team first, so the player is always
 * index 0.
 */
package com.soltazo.tidefort.game

/** One campaign level: a place, a force, a tide, a par line and a wind cap. */
class Stage(
    val id: Int,
    val beach: Beach,
    val seed: Int,
    val islands: Int,
    val castles: Int,
    val rocks: Int,
    val caves: Int,
    val rivals: List<TeamSetup>,      // opponents (team 0 is always the player)
    val myFigures: Int,
    val theirFigures: Int,            // per rival
    val enemyHp: Int,
    val tide: TideSpec,
    val parRounds: Int,
    val maxWind: Float,
    val coached: Boolean = false
) {
    /**
     * Storm beaches pass 1.3 instead of 1. The figure count is the larger side, while the last
     * list gives each team's real count, so 3 mine and 2 per rival with two rivals gives [3,2,2].
     */
    fun setup() = BattleSetup(
        IslandSpec(seed, beach, islands, castles, rocks, caves,
            if (beach == Beach.STORM) 1.3f else 1f),
        listOf(TeamSetup(color = 0, cpu = false)) + rivals,
        maxOf(myFigures, theirFigures),
        45,
        tide,
        30f,
        coached,
        maxWind,
        enemyHp,
        listOf(myFigures) + rivals.map { theirFigures }
    )
}
