package com.soltazo.tidefort.game

/** Pure-colour terrain theme, no Android dependency. */
class TerrainPalette(
    val ink: Int, val crust: Int, val sandTop: Int, val sandDeep: Int, val strata: Int,
    val built: Int, val builtLine: Int, val rock: Int, val rockLight: Int,
    val shellA: Int, val shellB: Int,
)
