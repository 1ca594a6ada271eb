/*
 * Pairs each route pattern that has placeholders with a builder that fills them in.
 */
package com.soltazo.tidefort.ui

import com.soltazo.tidefort.ui.screens.Mode

/** Navigation route strings. */
object Routes {
    const val TITLE = "title"
    const val HOME = "home"
    const val SETTINGS = "settings"
    const val CAMPAIGN = "campaign"
    const val STATS = "stats"

    /** Carries the party flag. */
    const val SETUP = "setup/{party}"
    fun setup(party: Boolean) = "setup/$party"

    /** Every battle push carries a fresh nonce. */
    const val BATTLE = "battle/{mode}/{stage}/{nonce}"
    /**
     * The nanoTime segment makes each built string distinct, even for repeated pushes of the same
     * mode and stage.
     */
    fun battle(mode: Mode, stage: Int): String = "battle/${mode.name}/$stage/${System.nanoTime()}"
}
