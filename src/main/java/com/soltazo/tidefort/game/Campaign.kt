/*
 * Holds the twelve fixed campaign stages across the Cove, Reef and Storm beaches and looks up a
 * stage or its beach by id. Every computer team is built through cpu, and every lookup goes
 * through stage, which clamps the id first.
 */
package com.soltazo.tidefort.game

/**
 * The 12-stage Cove → Reef → Storm campaign. Stages are fixed.
 */
object Campaign {

    /**
     * Every computer team is a TeamSetup with true as its second argument; c and d pass through
     * unchanged.
     */
    private fun cpu(c: Int, d: Int) = TeamSetup(c, true, d)

    /**
     * Ids run from 1 to 12 in list order, so a clamped id always finds a match in stage.
     */
    val stages: List<Stage> = listOf(
        // 1-3 The Cove
        Stage(1, Beach.COVE, 101, 1, 1, 1, 0, listOf(cpu(1, 0)), 2, 2, 60, TideSpec(50f, 8, 30, 10f), 6, 0.30f, coached = true),
        Stage(2, Beach.COVE, 202, 2, 2, 2, 1, listOf(cpu(1, 0)), 3, 3, 80, TideSpec(70f, 8, 26, 12f), 7, 0.60f),
        Stage(3, Beach.COVE, 303, 2, 2, 3, 2, listOf(cpu(2, 1)), 3, 3, 90, TideSpec(80f, 8, 24, 12f), 7, 0.80f),
        // 4 first duo
        Stage(4, Beach.COVE, 404, 3, 3, 2, 2, listOf(cpu(1, 1), cpu(2, 0)), 3, 2, 90, TideSpec(90f, 8, 24, 14f), 8, 0.90f),
        // 5-8 The Reef
        Stage(5, Beach.REEF, 505, 2, 2, 3, 2, listOf(cpu(2, 1)), 3, 3, 100, TideSpec(110f, 6, 22, 14f), 7, 1.0f),
        Stage(6, Beach.REEF, 606, 3, 2, 4, 3, listOf(cpu(3, 1)), 3, 4, 100, TideSpec(120f, 6, 22, 15f), 8, 1.0f),
        Stage(7, Beach.REEF, 707, 3, 3, 3, 2, listOf(cpu(1, 2), cpu(3, 1)), 3, 3, 100, TideSpec(120f, 6, 20, 16f), 9, 1.1f),
        Stage(8, Beach.REEF, 808, 4, 2, 4, 3, listOf(cpu(2, 2)), 3, 4, 100, TideSpec(130f, 6, 20, 16f), 8, 1.2f),
        // 9-12 The Storm
        Stage(9, Beach.STORM, 909, 2, 3, 4, 3, listOf(cpu(3, 2)), 4, 4, 100, TideSpec(130f, 6, 16, 18f), 8, 1.2f),
        Stage(10, Beach.STORM, 1010, 3, 3, 5, 3, listOf(cpu(1, 2), cpu(2, 2)), 4, 3, 100, TideSpec(140f, 6, 16, 18f), 10, 1.3f),
        Stage(11, Beach.STORM, 1111, 3, 2, 5, 4, listOf(cpu(2, 3)), 4, 4, 100, TideSpec(150f, 6, 14, 20f), 9, 1.4f),
        Stage(12, Beach.STORM, 1212, 4, 3, 5, 4, listOf(cpu(1, 3), cpu(2, 3), cpu(3, 3)), 4, 3, 100, TideSpec(150f, 6, 14, 20f), 12, 1.4f),
    )

    /**
     * Out-of-range ids are clamped rather than rejected: stage(0) returns stage 1 and stage(40)
     * returns stage 12.
     */
    fun stage(id: Int): Stage = stages.first { it.id == id.coerceIn(1, stages.size) }

    fun beachOf(id: Int): Beach = stage(id).beach
}
