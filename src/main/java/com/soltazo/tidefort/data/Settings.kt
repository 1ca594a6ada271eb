/*
 * Groups on/off preference flags and an effects volume into one immutable, serializable value.
 */
package com.soltazo.tidefort.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that lacks any field.
 */
@Serializable
data class Settings(
    val sfx: Boolean = true,
    val ambience: Boolean = true,
    val haptics: Boolean = true,
    val reduceMotion: Boolean = false,
    val shake: Boolean = true,
    val aimGuide: Boolean = true,
    val effectsVolume: Float = 0.7f,
)
