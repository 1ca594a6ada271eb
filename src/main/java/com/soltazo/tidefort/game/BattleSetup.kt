package com.soltazo.tidefort.game

/** Everything needed to start one match. */
class BattleSetup(
    val island: IslandSpec,
    val teams: List<TeamSetup>,
    val figuresPerTeam: Int = 3,
    val turnSeconds: Int = 45,
    val tide: TideSpec = TideSpec(),
    val startingSand: Float = 30f,
    val tutorial: Boolean = false,
    val maxWind: Float = 1f,
    val enemyHp: Int = 100,
    val figureCounts: List<Int>? = null,
)
