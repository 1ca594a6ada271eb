/*
 * Drives whole battles through the frame loop at 1/60 s steps, with Pilot and Ai playing the CPU
 * crews. The tests check phases, ammo use, pass-and-play handoff, star scoring, tide change, blast
 * damage and sand sculpting. Most tests step update until a wanted Phase appears, with a step cap
 * so a stalled battle fails instead of hanging.
 */
package com.soltazo.tidefort.game

import com.soltazo.tidefort.ui.screens.Mode
import com.soltazo.tidefort.ui.screens.Outcome
import com.soltazo.tidefort.ui.screens.outcomeOf
import com.soltazo.tidefort.ui.screens.starsFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BattleTest {
    /** Runs [b] with its CPU crews driven by Pilot and Ai, as the battle screen does, until it is over. */
    private fun play(b: Battle): Set<Weapon> {
        val pilot = Pilot(b)
        // Pilot asks for a plan through this hook, and the plan is computed at once and tagged
        // with the current turn.
        pilot.requestPlan = { pilot.deliver(Ai.plan(b), b.turn) }
        var steps = 0
        // The cap is 120 × 60 × 30 = 216,000 frames, an hour of game time at 60 frames per second.
        while (b.phase != Phase.OVER && steps++ < 120 * 60 * 30) { b.update(1 / 60f); pilot.update(1 / 60f) }
        return b.events.filterIsInstance<Ev.Fired>().map { it.weapon }.toSet()
    }

    @Test fun cpuSkirmishIsPlayedToItsOutcome() {
        val fp = FreePlay(listOf(TeamSetup(0, cpu = true, difficulty = 3), TeamSetup(1, cpu = true, difficulty = 3)), 2, Beach.COVE, 2, 45, 7)
        val b = Battle(fp.setup())
        val fired = play(b)
        assertEquals(Phase.OVER, b.phase)
        assertTrue("fired $fired", fired.isNotEmpty())
        assertTrue(b.events.any { it is Ev.Over })
        // The outcome is taken from team 0's side, so won must match winner == 0. Each dead figure
        // needs one downs entry.
        val o = outcomeOf(b, Mode.SKIRMISH, 0)
        assertEquals(b.winner == 0, o.won)
        assertEquals(b.downs.size, b.figures.count { !it.alive })
    }

    @Test fun humanShotsSpendAmmoAndKiteNeedsItsWeapon() {
        val b = Battle(Campaign.stage(2).setup())
        while (b.phase != Phase.AIM) b.update(1 / 60f)
        assertTrue(b.controllable)
        // kiteStrike is refused here. Selecting the coconut and firing succeed, which empties its
        // count and moves the battle into FLIGHT.
        assertTrue(!b.kiteStrike(500f))
        assertTrue(b.selectWeapon(Weapon.COCONUT))
        assertTrue(b.fire(-0.8f, 0.7f))
        assertEquals(0, b.team.ammo[Weapon.COCONUT.ordinal])
        assertEquals(Phase.FLIGHT, b.phase)
    }

    @Test fun passAndPlayHandsTheDeviceToTheNextHumanCrew() {
        val fp = FreePlay(listOf(TeamSetup(0, cpu = false), TeamSetup(1, cpu = false)), 2, Beach.REEF, 0, 30, 3)
        val b = Battle(fp.setup())
        while (b.phase != Phase.AIM) b.update(1 / 60f)
        val first = b.activeTeam
        b.skipTurn()
        var steps = 0
        // With two human crews, the next turn stops in HANDOFF and is not controllable until
        // acceptHandoff moves it to INTRO.
        while (b.phase != Phase.HANDOFF && steps++ < 120 * 30) b.update(1 / 60f)
        assertEquals(Phase.HANDOFF, b.phase)
        assertTrue(b.activeTeam != first && !b.controllable)
        b.acceptHandoff()
        assertEquals(Phase.INTRO, b.phase)
    }

    @Test fun starsCountWinNoLossAndPar() {
        fun o(won: Boolean, noLoss: Boolean, rounds: Int) =
            Outcome(won, 0, 0, 0, 0, 0, 0, 0, 0, rounds, false, null, -1, false, noLoss, false)
        val par = Campaign.stage(3).parRounds
        assertEquals(0, starsFor(o(false, true, 1), 3))
        assertEquals(1, starsFor(o(true, false, par + 1), 3))
        assertEquals(3, starsFor(o(true, true, par), 3))
    }

    @Test fun tideRisesAfterTheSpringTurn() {
        val b = Battle(Campaign.stage(1).setup())
        val t = b.setup.tide
        // The turn two after springTurn must give a smaller tideLevel than the turn one period
        // before it.
        assertTrue(b.tideLevel(t.springTurn + 2) < b.tideLevel(t.springTurn + 2 - t.period))
    }
}

class CombatTest {
    @Test fun aBlastHurtsByDistanceCarvesAndItsVictimIsDownedByBlastOnceSettled() {
        val b = Battle(Campaign.stage(2).setup())
        val near = b.figures.first { it.team == 1 }
        val hpBefore = near.hp
        val solidBefore = b.terrain.solid(near.x, near.y + 4f)
        b.explode(near.cx, near.cy, 46f, 500, 0, 0f, 0f)
        assertTrue(near.hp < hpBefore - 100)
        // The ground below the figure was solid, and the blast centre is empty afterwards.
        assertTrue(solidBefore && !b.terrain.solid(near.cx, near.cy))
        b.skipTurnFor()
        var steps = 0
        // Waits up to 7,200 frames, two minutes of game time, for the hurt figure to die once the
        // board moves on.
        while (near.alive && steps++ < 120 * 60) b.update(1 / 60f)
        assertTrue(!near.alive)
        assertTrue(b.downs.any { it.figure == near.id })
        assertTrue(b.teams[0].damageDealt > 0)
    }

    /** Lets the opening turn run out so the board settles. */
    private fun Battle.skipTurnFor() { while (phase != Phase.AIM) update(1 / 60f); skipTurn() }

    @Test fun sculptSpendsSandAndDenyingEmptyPoolsLogsDenied() {
        val b = Battle(Campaign.stage(2).setup())
        while (b.phase != Phase.AIM) b.update(1 / 60f)
        val f = b.active!!
        val sand = b.team.sand
        val placed = b.sculpt(listOf(f.cx + 60f to f.cy - 60f, f.cx + 60f to f.cy - 120f))
        assertTrue(placed > 0f && b.team.sand < sand)
        b.team.sand = 0f
        // With the pool emptied, the sculpt places nothing and logs Ev.Denied as the last event.
        assertEquals(0f, b.sculpt(listOf(f.cx + 90f to f.cy - 60f)))
        assertTrue(b.events.last() is Ev.Denied)
    }
}
