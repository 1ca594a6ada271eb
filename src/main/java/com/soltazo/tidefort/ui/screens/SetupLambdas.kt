/*
 * Provides setup screen icons as top-level composable values: glyphs tinted Shore.text at 18dp or
 * 22dp for slots without a receiver, and a 14dp Shore.ink close glyph for a BoxScope slot.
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

internal val plusIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.PLUS, Shore.text, Modifier.size(18.dp))
}

internal val playLargeIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.PLAY, Shore.text, Modifier.size(22.dp))
}

internal val closeIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.CLOSE, Shore.ink, Modifier.size(14.dp))
}
