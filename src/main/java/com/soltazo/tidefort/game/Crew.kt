/*
 * Gives the four crews fixed integer ids from 0 to 3.
 */
package com.soltazo.tidefort.game

/** The four crews. */
object Crew {
    const val CORAL = 0
    const val LAGOON = 1
    const val KELP = 2
    const val SUNSHELL = 3
}
