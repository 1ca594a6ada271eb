package com.soltazo.tidefort.game

/** Phases of a match. */
enum class Phase { HANDOFF, INTRO, AIM, FLIGHT, RETREAT, SETTLE, TIDE, OVER }
