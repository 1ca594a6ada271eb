/*
 * Holds the app's named Compose colours in a single object, grouped into tone families, plus two
 * four-entry crew lists that match by index. crew and crewDeep share the same clamp, so one index
 * picks a matching light and dark pair.
 */
package com.soltazo.tidefort.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's colour palette, named after the shore.
 */
object Shore {
    // Ink tones
    val ink = Color(0xFF2A1A12)
    val inkSoft = Color(0xFF5A3A28)

    // Sea tones
    val sea = Color(0xFF0E5C78)
    val seaMid = Color(0xFF1B88A6)
    val seaLight = Color(0xFF4FC3DE)
    val foam = Color(0xFFF4FFFD)

    // Sky tones
    val sky = Color(0xFF5CC3F0)
    val skyLow = Color(0xFFFFE7B8)

    // Sand tones
    val sand = Color(0xFFF2C97E)
    val sandLight = Color(0xFFFFF1D2)
    val sandMid = Color(0xFFF7DDAA)
    val sandDeep = Color(0xFFC98F4E)

    // Coral tones
    val coral = Color(0xFFFF6B4A)
    val coralDeep = Color(0xFFC9432A)

    val sun = Color(0xFFFFD447)

    val good = Color(0xFF34C46A)

    val danger = Color(0xFFE8453C)

    val text = Color(0xFFFFF8EC)
    /**
     * Same ARGB value as ink, kept as a separate name.
     */
    val textInk = Color(0xFF2A1A12)
    val muted = Color(0xFF7A5A44)

    /**
     * The four crew colours.
     */
    val crews = listOf(
        coral,
        Color(0xFF2F9BFF),
        good,
        Color(0xFFFFC531),
    )

    /** Darker shades of the same four crew colours. */
    val crewDeep = listOf(
        coralDeep,
        Color(0xFF1C6FC4),
        Color(0xFF1F8F49),
        Color(0xFFD69A10),
    )

    // Out-of-range indices are clamped to the nearest crew.
    fun crew(index: Int): Color = crews[index.coerceIn(0, crews.lastIndex)]
    /**
     * Because both lists hold four entries, crewDeep(7) and crew(7) both clamp to index 3, and
     * crewDeep(-2) and crew(-2) both clamp to index 0.
     */
    fun crewDeep(index: Int): Color = crewDeep[index.coerceIn(0, crewDeep.lastIndex)]
}
