/*
 * Lists five touch kinds, from NONE to GONE.
 */
package com.soltazo.tidefort.game

enum class Touch {
    NONE,
    GROUND,
    FIGURE,
    WATER,
    GONE,
}
