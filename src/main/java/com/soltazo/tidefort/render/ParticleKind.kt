/*
 * Particle kinds, each given its own motion rule in Fx.update.
 */
package com.soltazo.tidefort.render

enum class ParticleKind { SAND, DUST, DROP, SPARK, BUBBLE, CONFETTI }
