package com.soltazo.tidefort.game

/** What the engine hands back: which weapon, and exactly how to aim it. */
class Plan(val weapon: Weapon, val angle: Float, val power: Float,
           val kiteX: Float = 0f, val score: Float)
