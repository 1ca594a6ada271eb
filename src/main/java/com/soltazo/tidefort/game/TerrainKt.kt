/*
 * Defines the material byte codes stored in the terrain mask and a channel-wise blend of two
 * packed ARGB colours.
 */
@file:JvmName("TerrainKt")

package com.soltazo.tidefort.game

// Material byte values. 0 is air.
const val AIR: Byte = 0
const val SAND: Byte = 1
const val ROCK: Byte = 2
const val BUILT: Byte = 3

fun lerpArgb(a: Int, b: Int, t: Float): Int {
    val u = 1f - t
    // Each 8-bit channel becomes a*(1-t)+b*t, truncated; t=0.5 from 0xFF000000 to 0xFFFFFFFF gives
    // 0xFF7F7F7F.
    val aa = a ushr 24 and 0xFF; val ar = a ushr 16 and 0xFF; val ag = a ushr 8 and 0xFF; val ab = a and 0xFF
    val ba = b ushr 24 and 0xFF; val br = b ushr 16 and 0xFF; val bg = b ushr 8 and 0xFF; val bb = b and 0xFF
    return ((aa * u + ba * t).toInt() shl 24) or ((ar * u + br * t).toInt() shl 16) or
        ((ag * u + bg * t).toInt() shl 8) or (ab * u + bb * t).toInt()
}
