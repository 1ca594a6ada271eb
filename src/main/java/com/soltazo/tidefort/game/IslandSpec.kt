package com.soltazo.tidefort.game

/** A seed is a stone: the same seed always rolls the same island. */
class IslandSpec(
    val seed: Int,
    val beach: Beach,
    val islands: Int = 2,
    val castles: Int = 2,
    val rocks: Int = 3,
    val caves: Int = 2,
    val roughness: Float = 1f,
)
