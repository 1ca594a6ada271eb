/*
 * Supplies menu screens with icon and slot content as top-level composable values, created once
 * and reused. Most draw a Glyph through GlyphIcon in Shore.ink or Shore.text at a fixed dp size;
 * one draws a weapon icon, one paints a star on a Canvas and one emits nothing.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.soltazo.tidefort.game.Weapon
import com.soltazo.tidefort.render.Toon
import com.soltazo.tidefort.ui.Glyph
import com.soltazo.tidefort.ui.GlyphIcon
import com.soltazo.tidefort.ui.WeaponIcon
import com.soltazo.tidefort.ui.theme.Shore

/**
 * Draws in a 20dp square; with(Toon) brings Toon's star into scope inside the DrawScope, and its
 * size argument is 0.48 of the shorter side, 9.6dp here, just under the 10dp half side.
 */
internal val starCanvas: @Composable () -> Unit = {
    Canvas(Modifier.size(20.dp)) {
        with(Toon) {
            star(center, 0.48f * size.minDimension, Shore.sun, 2.dp.toPx())
        }
    }
}

internal val statsIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.STATS, Shore.ink, Modifier.size(20.dp))
}

internal val settingsIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.SETTINGS, Shore.ink, Modifier.size(20.dp))
}

internal val playMenuIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.PLAY, Shore.text, Modifier.size(26.dp))
}

internal val mapIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.MAP, Shore.ink, Modifier.size(30.dp))
}

internal val conchIcon: @Composable () -> Unit = {
    WeaponIcon(Weapon.CONCH, Modifier.size(34.dp))
}

internal val peopleIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.PEOPLE, Shore.ink, Modifier.size(30.dp))
}

internal val helpIcon: @Composable () -> Unit = {
    GlyphIcon(Glyph.HELP, Shore.ink, Modifier.size(28.dp))
}

/**
 * Draws nothing, filling a composable slot with empty content.
 */
internal val blankSlot: @Composable () -> Unit = {}

internal val backIcon: @Composable BoxScope.() -> Unit = {
    GlyphIcon(Glyph.BACK, Shore.ink, Modifier.size(20.dp))
}
