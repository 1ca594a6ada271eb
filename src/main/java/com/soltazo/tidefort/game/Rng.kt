/*
 * Generates reproducible pseudo-random numbers from one xorshift state. f returns values in [0,1)
 * from the top 24 bits, and i(a,b) spans a..b inclusive through a modulo.
 */
package com.soltazo.tidefort.game

/** Deterministic xorshift RNG; a zero seed is replaced by a fixed constant. */
class Rng(seed: Int) {
    private var s = if (seed == 0) 0x9E3779B9.toInt() else seed
    fun nextInt(): Int { s = s xor (s shl 13); s = s xor (s ushr 17); s = s xor (s shl 5); return s }
    fun f(): Float = ((nextInt() ushr 8).toFloat() / (1 shl 24))
    fun f(a: Float, b: Float) = a + f() * (b - a)
    fun i(a: Int, bInclusive: Int): Int { val n = (nextInt() ushr 1); return a + n % (bInclusive - a + 1) }
    fun chance(p: Float) = f() < p
}
