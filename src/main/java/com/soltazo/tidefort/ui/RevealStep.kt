/*
 * Suspends while one item's value animates to 1 over 520 ms; with reduced motion it returns at
 * once and leaves the value unchanged.
 */
package com.soltazo.tidefort.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Fades an item in with a delay staggered by its index, unless motion is reduced. */
internal suspend fun revealStep(
    reduce: Boolean,
    animatable: Animatable<Float, AnimationVector1D>,
    index: Int
) {
    if (!reduce) {
        // Index 2 waits 60 + 2 * 70 = 200 ms before starting.
        animatable.animateTo(1f, tween(520, delayMillis = 60 + index * 70, easing = FastOutSlowInEasing))
    }
}
