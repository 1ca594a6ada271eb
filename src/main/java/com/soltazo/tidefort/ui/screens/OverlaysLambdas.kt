/*
 * Provides the overlay buttons' icons as top-level composable values, each a GlyphIcon at 18dp
 * tinted Shore.text, so they match in size and colour.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.soltazo.tidefort.ui.Glyph
import com.soltazo.tidefort.ui.GlyphIcon
import com.soltazo.tidefort.ui.theme.Shore

internal val playSmallIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.PLAY, Shore.text, Modifier.size(18.dp))
}

internal val retryIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.RETRY, Shore.text, Modifier.size(18.dp))
}

internal val nextIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.NEXT, Shore.text, Modifier.size(18.dp))
}

/**
 * Draws the same glyph, tint and size as retryIcon, held as a separate value.
 */
internal val retryIconAfterNext: @Composable () -> Unit = {
    GlyphIcon(Glyph.RETRY, Shore.text, Modifier.size(18.dp))
}
