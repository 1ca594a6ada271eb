/*
 * Lists seven ways of using a weapon, one per Weapon entry.
 */
package com.soltazo.tidefort.game

enum class Use {
    LAUNCH,

    THROW,

    TARGET,

    MELEE,

    DIG,

    SCULPT,

    SKIP,
}
