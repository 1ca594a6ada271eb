/*
 * Fades items in one after another, each waiting 70 ms per index before springing to 1.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

suspend fun staggerFadeIn(index: Int, anim: Animatable<Float, AnimationVector1D>) {
    // Index 3 starts after 210 ms, and index 0 starts at once.
    delay(index * 70L)
    anim.animateTo(1f, spring(dampingRatio = 0.42f, stiffness = 420f))
}
