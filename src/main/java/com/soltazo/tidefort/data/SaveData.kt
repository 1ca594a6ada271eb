/*
 * Immutable progress record that SaveStore serialises to JSON. Unlock state and the next stage are
 * computed from the per-stage star map and are not stored.
 */
package com.soltazo.tidefort.data

import kotlinx.serialization.Serializable

/**
 * Persistent progress. Stage 1 is always open; stage N+1 unlocks once
 * stage N has ≥ 1 star.
 */
@Serializable
data class SaveData(
    val stars: Map<Int, Int> = emptyMap(),
    val settings: Settings = Settings(),
    val stats: Stats = Stats(),
    val coachDone: Boolean = false,
    // Latch so the one-time sculpt tip shows at most once.
    val seenSculptTip: Boolean = false,
) {
    /**
     * A missing entry counts as 0 stars, so stage 3 stays locked until stage 2 has an entry of at
     * least 1.
     */
    fun unlocked(stage: Int): Boolean =
        stage == 1 || (stars[stage - 1] ?: 0) > 0

    val totalStars: Int get() = stars.values.sum()

    /** First unlocked-but-unplayed stage, or 12 when there is none. */
    val nextStage: Int
        get() = (1..12).firstOrNull { unlocked(it) && (stars[it] ?: 0) == 0 } ?: 12
}
