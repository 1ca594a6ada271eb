package com.soltazo.tidefort.game

/** Kinds of flying projectiles. */
enum class ProjKind { CONCH, CLAM, URCHIN, SPINE, COCONUT, STONE }
