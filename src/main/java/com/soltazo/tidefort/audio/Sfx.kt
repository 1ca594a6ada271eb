/*
 * Lists the game's sound effects. Each is synthesized by Sound from its recipe: a sine gliding from
 * hz to toHz over ms milliseconds, mixed with a share of white noise.
 */
package com.soltazo.tidefort.audio

/** One short effect and its synthesis recipe. */
enum class Sfx(val hz: Float, val toHz: Float, val ms: Int, val noise: Float = 0f) {
    TAP(900f, 700f, 40),
    SELECT(660f, 990f, 70),
    CONFIRM(520f, 1040f, 140),
    BUILD(180f, 90f, 260, 0.7f),
    TURN(440f, 660f, 160),
    TIDE(300f, 120f, 700, 0.8f),
    FIRE(520f, 260f, 120, 0.3f),
    BLAST(140f, 40f, 420, 0.9f),
    SPLASH(400f, 160f, 300, 0.85f),
    DENIED(220f, 180f, 120),
}
