package com.soltazo.tidefort.game

/** Tide settings. */
class TideSpec(val amplitude: Float = 90f, val period: Int = 8, val springTurn: Int = 22, val springStep: Float = 14f)
