/*
 * Plays one pulse: up to 1 over 700 ms, then eased back to 0 over 1300 ms, two seconds in total.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun pulseWave(wave: Animatable<Float, AnimationVector1D>) {
    wave.animateTo(1f, tween(700))
    wave.animateTo(0f, tween(1300, easing = FastOutSlowInEasing))
}
