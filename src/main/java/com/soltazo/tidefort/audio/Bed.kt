/*
 * Lists the looping ambience beds. Each is a quiet steady tone of hz mixed with a share of noise,
 * swelling and ebbing once per ms-long loop like surf.
 */
package com.soltazo.tidefort.audio

/** One ambience loop and its synthesis recipe. */
enum class Bed(val hz: Float, val noise: Float, val ms: Int) {
    MENU(110f, 0.6f, 4000),
}
