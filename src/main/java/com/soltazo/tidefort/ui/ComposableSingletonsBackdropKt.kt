/*
 * Holds a single BoxScope composable lambda with an empty body, kept in an object singleton.
 */
package com.soltazo.tidefort.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

/** Shared, empty box content used by the backdrop. */
object ComposableSingletonsBackdropKt {
    internal val lambda1: @Composable BoxScope.() -> Unit = {}
}
