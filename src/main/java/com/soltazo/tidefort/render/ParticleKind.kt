/*
 * Particle kinds, each given its own motion rule in Fx.update.
 */
package com.soltazo.tidefort.render

enum class PK { SAND, DUST, DROP, SPARK, BUBBLE, CONFETTI }
