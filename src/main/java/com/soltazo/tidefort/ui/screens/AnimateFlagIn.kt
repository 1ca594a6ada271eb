/*
 * Springs a flag animation to 1 with damping below 1, so it overshoots and then settles.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateFlagIn(flag: Animatable<Float, AnimationVector1D>) {
    flag.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 400f))
}
