/*
 * Holds the battle controls' icons as top-level composable values, each drawing one glyph tinted
 * Shore.ink; a top-level val is created once, so every use gets the same lambda instance.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.soltazo.tidefort.ui.Glyph
import com.soltazo.tidefort.ui.GlyphIcon
import com.soltazo.tidefort.ui.theme.Shore

internal val pauseIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.PAUSE, Shore.ink, Modifier.size(20.dp))
}

/**
 * At 26dp, left and right are the only calls here that pass a fourth argument, false.
 */
internal val leftIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.LEFT, Shore.ink, Modifier.size(26.dp), false)
}

internal val rightIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.RIGHT, Shore.ink, Modifier.size(26.dp), false)
}

internal val jumpIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.JUMP, Shore.ink, Modifier.size(24.dp))
}
