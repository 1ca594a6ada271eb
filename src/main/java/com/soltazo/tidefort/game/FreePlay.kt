/*
 * Turns free-play choices into a BattleSetup with a matching tide, island layout and wind cap.
 */
package com.soltazo.tidefort.game

/** Free play: pick everything. */
class FreePlay(
    val teams: List<TeamSetup>,
    val figures: Int,
    val beach: Beach,
    val tideStrength: Int,
    val turnSeconds: Int,
    val seed: Int,
) {
    fun setup(): BattleSetup {
        val rng = Rng(seed)
        // Only 0 and 2 select the weak or strong tide; any other strength gets the middle tide.
        val tide = when (tideStrength) {
            0 -> TideSpec(60f, 8, 30, 10f)
            2 -> TideSpec(150f, 6, 16, 20f)
            else -> TideSpec(100f, 8, 22, 14f)
        }
        // Island counts are drawn from Rng(seed), so the same seed gives the same counts.
        return BattleSetup(
            IslandSpec(seed, beach, rng.i(2, 4), rng.i(2, 3), rng.i(2, 5), rng.i(1, 3),
                if (beach == Beach.STORM) 1.3f else 1.0f),
            teams,
            figures,
            turnSeconds,
            tide,
            maxWind = if (beach == Beach.COVE) 0.8f else 1.2f,
        )
    }
}
