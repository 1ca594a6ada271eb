/*
 * Runs a turn-based battle on a carvable island whose water level changes each round, as a
 * fixed-step simulation with no drawing. The constructor builds the terrain, places the figures,
 * picks the opening team and starts the first turn. Each turn moves through the phases HANDOFF or
 * INTRO, then AIM, then FLIGHT, then RETREAT or SETTLE, then TIDE, and then the next team's turn,
 * until OVER. The UI and the CPU both act through the same command methods, which check the phase
 * and the team's cpu flag. update() turns frame time into 1/120 s steps; each step advances the
 * phase logic and then moves projectiles and figures. Everything that happens is appended to
 * events for the caller to read.
 *
 * Steps projectiles and provides small shared helpers for battles. advance serves both live shells
 * and the AI's ghost shots. It integrates gravity, wind and spin once per call, then moves the
 * shell in sub-steps. Each sub-step checks the map bounds, water, terrain and then live figures,
 * in that order. Clam shells bounce off terrain and figures instead of stopping. A copying shuffle
 * driven by the battle's Rng is also kept here.
 */
package com.soltazo.tidefort.game

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/** Names for seaside figures. */
val NAMES = listOf(
    "Pebble", "Kelp", "Dune", "Shoal", "Brine", "Skerry", "Marram", "Spray", "Drift",
    "Tern", "Wrack", "Cove", "Inlet", "Cockle", "Whelk", "Grit", "Swell", "Foam",
    "Sandpiper", "Bramble", "Ripple", "Shingle", "Lugworm", "Gale",
)

/** Steps a projectile by dt and reports what it touched: terrain, a figure, water or the map's edge. */
fun advance(p: Projectile, dt: Float, terrain: Terrain, figures: List<Figure>, wind: Float, waterY: Float): Touch {
    // age is checked below so a shell ignores its shooter for its first 0.2 seconds.
    p.age += dt
    p.vy += p.gravity * Phys.GRAVITY * dt
    p.vx += Phys.WIND_ACCEL * wind * p.windLoft * dt
    p.spin += p.vx * 0.02f * dt * 10f
    // Sub-step long steps so fast shells can't tunnel thin terrain.
    val speed = hypot(p.vx, p.vy)
    // Uses one sub-step per 3 units travelled, clamped to 1 to 16. Example: speed 900 at dt 1/120
    // moves 7.5 units, which gives 2 sub-steps.
    val sub = ((speed * dt / 3f).toInt()).coerceIn(1, 16)
    val h = dt / sub
    repeat(sub) {
        val px = p.x; val py = p.y
        p.x += p.vx * h; p.y += p.vy * h
        // The map has no top bound, so a shell can fly above it and fall back. It is gone 400
        // units past either side or 50 below the bottom.
        if (p.x < -400 || p.x > terrain.w + 400 || p.y > terrain.h + 50) return Touch.GONE
        // Water is tested before terrain, so a shell below waterY reports WATER even inside solid
        // ground.
        if (p.y > waterY) return Touch.WATER
        if (terrain.solid(p.x, p.y)) {
            if (p.kind == ProjKind.CLAM) {
                // A clam backs up to its pre-step position and is reflected only if it moves into
                // the surface. Its speed is then damped and stops below 30. It reports GROUND only
                // for impacts faster than 60 along the normal, so rolling reports NONE.
                p.x = px; p.y = py
                val nrm = terrain.normal(p.x, p.y, 5)
                val vn = p.vx * nrm[0] + p.vy * nrm[1]
                if (vn < 0) { p.vx -= 2f * vn * nrm[0]; p.vy -= 2f * vn * nrm[1] }
                p.vx *= 0.55f; p.vy *= 0.50f; p.bounces++
                if (hypot(p.vx, p.vy) < 30f) { p.vx = 0f; p.vy = 0f }
                return if (abs(vn) > 60) Touch.GROUND else Touch.NONE
            }
            return Touch.GROUND
        }
        for (f in figures) {
            if (!f.alive) continue
            if (f.id == p.shooter && p.age < 0.2f) continue
            val fx = f.cx; val fy = f.cy
            val dx = p.x - fx; val dy = p.y - fy
            // A figure is hit within 15 units of its centre.
            if (dx * dx + dy * dy < 15f * 15f) {
                if (p.kind == ProjKind.CLAM) {
                    p.x = px; p.y = py
                    // The floor of 1 keeps the normal defined when the clam is at the centre.
                    val d = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
                    val nx = dx / d; val ny = dy / d
                    val vn = p.vx * nx + p.vy * ny
                    if (vn < 0) { p.vx -= 2f * vn * nx; p.vy -= 2f * vn * ny }
                    p.vx *= 0.5f; p.vy *= 0.5f
                    return if (abs(vn) > 60) Touch.FIGURE else Touch.NONE
                }
                return Touch.FIGURE
            }
        }
    }
    return Touch.NONE
}

/** Direction to aim from a drag delta in world space. */
fun aimAngleFromDrag(dx: Float, dy: Float): Float =
    atan2(-dy, -dx)

/**
 * Runs a Fisher–Yates pass over a copy, so the receiver is left unchanged.
 */
private fun <T> List<T>.shuffledWith(rng: Rng): List<T> {
    val a = toMutableList(); for (i in a.size - 1 downTo 1) { val j = rng.i(0, i); val t = a[i]; a[i] = a[j]; a[j] = t }; return a
}

/**
 * The whole battle. Pure Kotlin, no drawing: the UI asks questions and sends commands,
 * the engine advances the clock and reports a trail of [Ev].
 *
 * It runs at a fixed 120 Hz regardless of frame rate.
 */
class Battle(val setup: BattleSetup, seed: Int = setup.island.seed) {

    /**
     * Built once from the island setup; digging, blasts, craters and sculpting all change this
     * same terrain in place.
     */
    val terrain: Terrain = IslandGen.build(setup.island)
    val beach: Beach = setup.island.beach
    /**
     * The random stream is seeded from seed * 31 + 7, so a seed of 2 gives 69.
     */
    val rng = Rng(seed * 31 + 7)

    /**
     * A team's index is its position in setup.teams, and activeTeam, Figure.team and lastHitByTeam
     * all use that number.
     */
    val teams = setup.teams.mapIndexed { i, ts -> Team(i, ts) }
    /**
     * spawnFigures adds figures in id order starting from 0, so a figure's id matches its position
     * here.
     */
    val figures = ArrayList<Figure>()
    val projectiles = ArrayList<Projectile>()
    /**
     * This class only appends to events and never clears the list.
     */
    val events = ArrayList<Ev>()

    // ---- clocks -----------------------------------------------------------------
    /** Phase clock: seconds spent in the current phase. */
    var phaseT = 0f
        private set
    /**
     * The constructor's beginTurn replaces this starting value with HANDOFF or INTRO.
     */
    var phase = Phase.INTRO
        private set
    /** Round clock: seconds left to plan inside [Phase.AIM]. */
    var timer = 0f
        private set
    var turn = 0        // index into the tide levels; increments AFTER the tide lands
        private set
    var turnsPlayed = 0
        private set
    var activeTeam = -1
        private set
    var activeFigure = 0
        private set
    var wind = 0f
        private set
    var weapon = Weapon.CONCH
        private set

    var winner = -2                  // -2 game on · -1 no team left · else team index
        private set

    // ---- water ------------------------------------------------------------------
    var waterY = 0f                 // current display level
        private set
    /**
     * Always tideLevel(turn + 1) after the first turn. It becomes waterY when the TIDE phase ends.
     */
    var nextWaterY = 0f             // level after the current turn (the "preview rail")
        private set
    /**
     * Set to waterY when SETTLE hands over to TIDE. TIDE eases from this value toward nextWaterY.
     */
    private var tideFrom = 0f

    // ---- game feel --------------------------------------------------------------
    /** Freeze time left after an impact; the sim pauses while it runs down. */
    var hitStop = 0f
    /** Accumulator for the fixed tick. */
    private var acc = 0f

    // ---- per-turn bookkeeping ---------------------------------------------------
    var hasFired = false
        private set
    var builtThisTurn = false
        private set
    /**
     * Only the active figure reads this, inside stepFigures, and only while walking is allowed in
     * the current phase.
     */
    var moveDir = 0                 // -1 / 0 / +1, set by UI or AI
    /**
     * Lets a CPU figure walk during AIM and turns needsPlan off while it is set.
     */
    var cpuDriving = false          // the CPU is feeding commands this turn

    // stats
    var longestShot = 0f
        private set
    var biggestHit = 0
        private set
    var washedAway = 0
        private set
    /**
     * Counts only hits by a team other than the victim's. fire and kiteStrike reset it, and FLIGHT
     * reads it for the DOUBLE or TRIPLE callout.
     */
    private var shotHits = 0        // figures hit by the current turn's ordnance
    private var shotHitTeams = HashSet<Int>()
    /** Seconds some figure has stayed airborne during settle — the stuck-bug watchdog. */
    private var stuckT = 0f
    /** Kite strikes still on their way down in the current volley. */
    private var pendingKite = 0
    /** How long the board has been at rest during settle. */
    private var settleQuiet = 0f
    /** Every knockout so far, oldest first. */
    val downs = ArrayList<Ev.Down>()

    /** The last human team to have a turn. Drives the handoff. */
    private var lastHumanTeam = -1

    /**
     * Recomputed on each read. beginTurn uses it to decide whether a handoff screen is needed.
     */
    val humanTeams get() = teams.count { !it.setup.cpu }
    /**
     * Needs activeTeam to be a valid index. init sets it before any command can run.
     */
    val team get() = teams[activeTeam]
    /**
     * Null once the active figure has been downed. AIM reacts to that by ending the turn.
     */
    val active: Figure? get() = figures.firstOrNull { it.id == activeFigure && it.alive }
    val controllable get() = phase == Phase.AIM && !team.setup.cpu
    /**
     * Unlike controllable, this also allows RETREAT, so a human can walk or jump after firing.
     */
    val canMove get() = (phase == Phase.AIM || phase == Phase.RETREAT) && !team.setup.cpu

    /**
     * Figures must exist before beginTurn, which picks the active figure from the opening team.
     */
    init {
        spawnFigures()
        // Round 0 opens at tideLevel(0), and the preview rail shows round 1.
        waterY = tideLevel(0); nextWaterY = tideLevel(1)
        teams.forEach {
            it.sand = setup.startingSand
            // tutorial gives unlimited ammo
            if (setup.tutorial) it.ammo.fill(-1)
        }
        // If any team is human, the line below overrides this with the first human team.
        activeTeam = rng.i(0, teams.size - 1)
        // a human opens if there is one
        if (teams.any { !it.setup.cpu }) activeTeam = teams.indexOfFirst { !it.setup.cpu }
        // first = true keeps activeTeam as chosen instead of moving on to the next team.
        beginTurn(first = true)
    }

    /**
     * Seconds a figure may stay airborne during SETTLE before it is pinned in place.
     */
    private val STUCK_LIMIT = 3f

    // ======================================================================================
    // Tide
    // ======================================================================================

    /** Water height for the OPENING of round [k]: a harmonic swing around a base level,
     *  plus a steady surge once the spring turn has passed. */
    fun tideLevel(k: Int): Float {
        // Smaller values mean higher water. Example with amplitude 100 and period 8: base 950; at
        // k = 0 the swing is 0, giving 950; at k = 4 the cosine is -1 and the swing is 100, giving
        // 850. With springTurn 6 and springStep 20, k = 8 also subtracts 40.
        val t = setup.tide
        val baseK = IslandGen.SEA_Y + t.amplitude / 2f
        // 6.2831855 is 2π, so the swing completes one full cycle every period rounds.
        val harm = t.amplitude * (1f - cos(k * 6.2831855f / t.period)) / 2f
        val spring = if (k > t.springTurn) (k - t.springTurn) * t.springStep else 0f
        return baseK - harm - spring
    }

    /** True when the next level is higher than the current one. */
    val tideRising: Boolean get() = nextWaterY < waterY - 0.5f
    /**
     * Uses >=, while tideLevel adds the surge only for k > springTurn. At turn == springTurn the
     * current level has no surge yet, but the preview already has it.
     */
    val springActive: Boolean get() = turn >= setup.tide.springTurn

    // ======================================================================================
    // Setup
    // ======================================================================================

    private fun spawnFiguresCount(teamIndex: Int): Int =
        setup.figureCounts?.getOrNull(teamIndex) ?: setup.figuresPerTeam

    private fun spawnFigures() {
        // The highest harmonic water is 900 - amplitude/2 in y. Standing spots must be at least 46
        // px above that; for example, amplitude 100 gives y < 804.
        val maxY = IslandGen.SEA_Y - setup.tide.amplitude / 2f - 46f  // stand above the highest possible swell
        val spots = ArrayList<Pair<Float, Float>>()
        val candidates = ArrayList<Pair<Float, Float>>()
        // Samples every 6 px, keeping 60 px away from each side edge.
        var x = 60
        while (x < terrain.w - 60) {
            val y = terrain.surfaceBelow(x)
            if (y < maxY && y > 80) {
                // A spot counts as flat if the surface found 8 px to either side, probing from 30
                // px above, is within 10 px of y. The point 30 px above must also be open.
                val flatL = terrain.surfaceBelow(x - 8, y - 30)
                val flatR = terrain.surfaceBelow(x + 8, y - 30)
                if (abs(flatL - y) < 10 && abs(flatR - y) < 10 &&
                    !terrain.solid(x.toFloat(), (y - 30).toFloat()))
                    candidates.add(x.toFloat() to y.toFloat())
            }
            x += 6
        }
        val totalFigures = teams.indices.sumOf { spawnFiguresCount(it) }
        // First pass: spread out, more than 90px apart.
        val shuffled = candidates.shuffledWith(rng)
        for (c in shuffled) {
            if (spots.size >= totalFigures) break
            // Spacing only compares x. The greedy pass stops as soon as there are enough spots.
            if (spots.all { abs(it.first - c.first) > 90f }) spots.add(c)
        }
        // Second pass: top up the leftovers at a relaxed 40px spacing.
        for (c in shuffled) {
            if (spots.size >= totalFigures) break
            // The second pass reuses the same shuffled order but accepts spots closer together. If
            // there are still too few, the spawn loop places the rest at a fallback position.
            if (spots.all { abs(it.first - c.first) > 40f }) spots.add(c)
        }
        // dealt out round-robin so teams don't get seats by index
        val order = spots.shuffledWith(rng)
        var id = 0
        // Runs figuresPerTeam slots and, within each slot, visits teams in index order, skipping
        // any team whose own count is already reached. Ids therefore alternate between teams.
        repeat(setup.figuresPerTeam) { slot ->
            teams.indices.forEach { ti ->
                if (slot >= spawnFiguresCount(ti)) return@forEach
                // With too few spots, figures stand at w/2 + id * 30 on the surface there.
                val spot = order.getOrNull(id)
                    ?: (w / 2f + id * 30f).let { fx -> fx to terrain.surfaceBelow(fx.toInt()).toFloat() }
                // mod keeps a negative seed non-negative. For example, with 20 names, seed 45 and
                // id 2: (14 + 5) % 20 = 19.
                val f = Figure(id, ti, NAMES[(id * 7 + setup.island.seed.mod(NAMES.size)) % NAMES.size],
                    spot.first, spot.second)
                // Faces toward the middle of the map. The aim starts 0.7 rad above the horizontal
                // on that side, so -π + 0.7 is the mirror of -0.7.
                f.facing = if (spot.first < w / 2) 1 else -1
                f.aimAngle = if (f.facing > 0) -0.7f else (-PI.toFloat() + 0.7f)
                // Only CPU figures get enemyHp. shownHp is synced so their bar does not animate
                // down at the start.
                if (teams[ti].setup.cpu) {
                    f.hp = setup.enemyHp
                    f.shownHp = f.hp.toFloat()
                }
                figures.add(f)
                teams[ti].figures.add(f)
                id++
            }
        }
    }

    // ======================================================================================
    // Turn flow
    // ======================================================================================

    private val w get() = terrain.w

    private fun beginTurn(first: Boolean = false) {
        if (!first) {
            // next team with someone alive
            var guard = 0
            // guard stops the search after teams.size + 1 tries.
            do { activeTeam = (activeTeam + 1) % teams.size; guard++ }
            while (!teams[activeTeam].alive && guard <= teams.size)
        }
        val t = teams[activeTeam]
        // this team's next living figure
        val alive = t.figures.filter { it.alive }
        // nextFigure rotates through the survivors modulo their current count. coerceAtLeast(1)
        // keeps that modulus from being zero.
        val f = alive[t.nextFigure % alive.size]
        t.nextFigure = (t.nextFigure + 1) % alive.size.coerceAtLeast(1)
        activeFigure = f.id

        // The tutorial has no wind for its first four turns. Otherwise wind is rounded to tenths;
        // for example, 0.347 gives 3.47, rounds to 3, and becomes 0.3.
        wind = if (setup.tutorial && turn < 4) 0f
               else (rng.f(-1f, 1f) * setup.maxWind).let { (it * 10).roundToInt() / 10f }
        timer = setup.turnSeconds.toFloat()
        hasFired = false; builtThisTurn = false; moveDir = 0
        figures.forEach { it.hurtThisTurn = false }
        // Only a human team gets its last weapon back, and only if it still has ammo and the
        // weapon is not SKIP. Otherwise the weapon is CONCH.
        weapon = t.lastWeapon.takeIf { t.hasAmmo(it) && !t.setup.cpu && it != Weapon.SKIP } ?: Weapon.CONCH

        // hand the device over when control passes to a different HUMAN (and more than
        // one human is playing). CPUs never ask.
        val humansListening = !t.setup.cpu && !first && humanTeams > 1 &&
                lastHumanTeam != activeTeam
        // Updated after the check above, so the check compares against the previous human team.
        if (!t.setup.cpu) lastHumanTeam = activeTeam
        enterPhase(if (humansListening) Phase.HANDOFF else Phase.INTRO)
        events.add(Ev.TurnStart(activeTeam, activeFigure, t.setup.cpu))
    }

    /** The player has the device and is ready. */
    fun acceptHandoff() { if (phase == Phase.HANDOFF) enterPhase(Phase.INTRO) }

    /**
     * Resets the phase clock. Entering SETTLE also clears both watchdog timers.
     */
    private fun enterPhase(p: Phase) {
        phase = p; phaseT = 0f
        if (p == Phase.SETTLE) { stuckT = 0f; settleQuiet = 0f }
    }

    // ======================================================================================
    // Commands (UI and AI go through the same door)
    // ======================================================================================

    fun selectWeapon(w: Weapon): Boolean {
        if (!controllable) return false
        if (!team.hasAmmo(w)) { events.add(Ev.Denied); return false }
        weapon = w; team.lastWeapon = w
        return true
    }

    /**
     * The figure faces right when the cosine is at least 0, so a straight-up aim of -π/2 faces
     * right.
     */
    fun setAim(angle: Float) {
        val f = active ?: return
        f.aimAngle = angle
        if (cos(angle) >= 0) f.facing = 1 else f.facing = -1
    }

    /**
     * Negative vy is upward. Only grounded figures in a movable phase can jump.
     */
    fun jump() {
        val f = active ?: return
        if (canMove && !f.airborne) {
            f.vx = f.facing * 150f; f.vy = -270f; f.airborne = true
            events.add(Ev.Jump(f.x, f.y))
        }
    }

    /** Fire [weapon]. [power] 0..1; the kite goes through [kiteStrike] instead. */
    fun fire(angle: Float, power: Float, cpuOk: Boolean = false): Boolean {
        if (phase != Phase.AIM || (team.setup.cpu && !cpuOk)) return false
        val f = active ?: return false
        if (f.airborne) return false
        // Aim and facing are applied before the ammo check, so they change even when the shot is
        // denied.
        setAim(angle)
        val w = weapon
        if (!team.hasAmmo(w)) { events.add(Ev.Denied); return false }
        val dx = cos(angle); val dy = sin(angle)
        when (w.use) {
            Use.LAUNCH, Use.THROW -> {
                // Power is clamped to 0.05..1 and scales launch speed; for example, speed 600 at
                // power 0.5 gives 300.
                val p = power.coerceIn(0.05f, 1f)
                // The projectile starts 15 px out from the figure's centre along the aim.
                projectiles.add(Projectile(
                    kind = when (w) { Weapon.CLAM -> ProjKind.CLAM; Weapon.URCHIN -> ProjKind.URCHIN; Weapon.COCONUT -> ProjKind.COCONUT; else -> ProjKind.CONCH },
                    x = f.cx + dx * 15, y = f.cy + dy * 15,
                    vx = dx * w.speed * p, vy = dy * w.speed * p,
                    team = activeTeam, shooter = f.id, radius = w.radius, damage = w.damage,
                    windLoft = w.wind, gravity = w.gravity, fuse = w.fuse))
                events.add(Ev.Fired(w, f.cx, f.cy, p))
            }
            Use.MELEE -> {
                // a swat in front knocks figures up and away
                var hit = false
                // The swat reaches any living figure within 30 px of a point 20 px in front of the
                // shooter.
                val hitX = f.cx + f.facing * 20f; val hitY = f.cy
                figures.forEach { t ->
                    if (t.alive && t.id != f.id && hypot(t.cx - hitX, t.cy - hitY) < 30f) {
                        hit = true
                        damage(t, w.damage, activeTeam, t.x, t.y - 20)
                        // Knockback replaces the target's velocity instead of adding to it.
                        t.vx = f.facing * 360f; t.vy = -300f; t.airborne = true
                    }
                }
                events.add(Ev.Swat(hitX, hitY, hit))
            }
            // TARGET weapons go through kiteStrike. Nothing is consumed and the phase stays AIM.
            Use.TARGET -> return false
            Use.DIG -> {
                // a drill, not a projectile: carves a tunnel where it points, and the
                // carved sand goes to the team's pool
                val len = 96f
                val carved = terrain.carveCapsule(f.cx, f.cy, f.cx + dx * len, f.cy + dy * len, 15f)
                gainSand(activeTeam, carved)
                events.add(Ev.Dig(f.cx, f.cy, angle))
            }
            Use.SCULPT -> return false   // drawn, not fired — see sculpt()
            // Returns before the common tail below, so SKIP never consumes ammo or sets hasFired.
            Use.SKIP -> { endTurnNow(); return true }
        }
        // Shared tail for every weapon that got here: spend the ammo, reset the hit tally for the
        // combo callouts, and wait in FLIGHT.
        consume(w); hasFired = true; shotHits = 0; shotHitTeams.clear()
        enterPhase(Phase.FLIGHT)
        return true
    }

    /** Launch the kite strike onto X [targetX]. */
    fun kiteStrike(targetX: Float, cpuOk: Boolean = false): Boolean {
        if (phase != Phase.AIM || weapon != Weapon.KITE) return false
        if (team.setup.cpu && !cpuOk) return false
        if (!team.hasAmmo(Weapon.KITE)) { events.add(Ev.Denied); return false }
        // Stones come in from the side the wind blows from and drift with it.
        val fromLeft = wind >= 0f    // wind carries them in
        repeat(4) { i ->
            val jx = targetX + (i - 1.5f) * 34f - wind * 70f
            projectiles.add(Projectile(
                ProjKind.STONE, jx, -30f,
                vx = if (!fromLeft) -70f else 70f, vy = 120f,
                team = activeTeam, shooter = activeFigure, radius = Weapon.KITE.radius,
                damage = Weapon.KITE.damage, windLoft = 0.70f, gravity = 1f,
                delay = i * 0.16f + 0.55f))   // they take a beat to descend into frame
        }
        // Decremented when each stone detonates, hits water or goes off the map. FLIGHT resets it
        // to 0.
        pendingKite = 4
        events.add(Ev.Kite(targetX, fromLeft))
        consume(Weapon.KITE); hasFired = true; shotHits = 0; shotHitTeams.clear()
        enterPhase(Phase.FLIGHT)
        return true
    }

    /** Lay sand where the player drew. Spends the same pool weapons spend.
     *  Returns sand actually placed. */
    fun sculpt(points: List<Pair<Float, Float>>, cpuOk: Boolean = false): Float {
        if (phase != Phase.AIM || (team.setup.cpu && !cpuOk)) return 0f
        val f = active ?: return 0f
        val t = team
        var placed = 0f; var cx = 0f; var cy = 0f; var n = 0
        var last: Pair<Float, Float>? = null
        for (raw in points) {
            // Fills the gaps between drawn points every 4 px. The first point stands alone.
            val seg = last?.let { interpolate(it, raw, 4f) } ?: listOf(raw)
            for ((px, py) in seg) {
                // break only leaves the inner loop; once sand runs out, each later segment breaks
                // again at once.
                if (t.sand < 0.5f) break
                // Points more than 320 px from the figure's centre are ignored.
                if (hypot(px - f.cx, py - f.cy) > Phys.BUILD_RANGE) continue
                // Skips points more than 40 px below the current water line.
                if (py > waterY + 40) continue     // a wall under the waves helps nobody
                // The lambda flags pixels within 16 px of a living figure's centre, so the wall
                // cannot bury anyone.
                val added = terrain.deposit(px, py, Phys.BRUSH) { x, y ->
                    figures.any { it.alive && hypot(x - it.cx, y - it.cy) < 16f }
                }
                if (added > 0) {
                    // Every 100 deposited pixels cost 1 sand; 250 pixels cost 2.5. The pool is
                    // clamped at 0.
                    val cost = added / Phys.SAND_PER_POINT
                    t.sand = (t.sand - cost).coerceAtLeast(0f)
                    placed += cost; cx += px; cy += py; n++
                }
            }
            last = raw
        }
        if (placed > 0f) {
            t.sandBuilt += placed; builtThisTurn = true
            // n is at least 1 whenever placed > 0, so this centroid never divides by zero.
            events.add(Ev.Built(cx / n, cy / n, placed))
        } else events.add(Ev.Denied)
        return placed
    }

    /**
     * Returns n evenly spaced points that exclude a and end at b. A 10 px gap with step 4 gives n
     * = 2: the midpoint and b. A zero gap gives just b.
     */
    private fun interpolate(a: Pair<Float, Float>, b: Pair<Float, Float>, step: Float): List<Pair<Float, Float>> {
        val d = hypot(b.first - a.first, b.second - a.second)
        val n = (d / step).toInt().coerceAtLeast(1)
        return (1..n).map { i ->
            a.first + (b.first - a.first) * (i / n.toFloat()) to a.second + (b.second - a.second) * (i / n.toFloat())
        }
    }

    /**
     * Counts of 0 or below are left unchanged, so an exhausted or -1 count never goes lower.
     */
    private fun consume(w: Weapon) {
        val i = w.ordinal
        if (team.ammo[i] > 0) team.ammo[i]--
    }
    /** Use your turn without firing. */
    fun skipTurn() { if (controllable) endTurnNow() }

    /**
     * Always goes through SETTLE, so deaths and the tide resolve before the next turn.
     */
    private fun endTurnNow() {
        moveDir = 0
        enterPhase(Phase.SETTLE)
    }

    // ======================================================================================
    // Fixed-step engine
    // ======================================================================================

    fun update(dtFrame: Float) {
        if (hitStop > 0f) { hitStop -= dtFrame; return }
        acc += dtFrame.coerceAtMost(0.1f)
        var guard = 0
        while (acc >= Phys.STEP && guard++ < 24) { step(Phys.STEP); acc -= Phys.STEP }
    }

    private fun step(dt: Float) {
        phaseT += dt
        when (phase) {
            Phase.HANDOFF, Phase.OVER -> {}
            // INTRO gives 1.05 s before planning opens.
            Phase.INTRO -> if (phaseT > 1.05f) enterPhase(Phase.AIM)
            Phase.AIM -> {
                timer -= dt
                // A timeout clamps the clock to 0 and settles the turn.
                if (timer <= 0f) { timer = 0f; endTurnNow() }
                // end the turn the moment the active figure is hurt or gone
                val af = active
                // Any damage to the active figure ends the turn, including fall damage while
                // walking.
                if (af == null) endTurnNow()
                else if (af.hurtThisTurn) endTurnNow()
            }
            Phase.FLIGHT -> {
                // The 0.25 s minimum gives a beat even to swats and digs, which launch no
                // projectile. After 20 s any leftovers are cleared.
                if ((projectiles.isEmpty() && phaseT > 0.25f) || phaseT > 20f) {
                    // safety: a projectile set adrift can't hold the game hostage
                    if (phaseT > 20f) projectiles.clear()
                    pendingKite = 0
                    // Combo callouts, once the shot's total is known
                    val af = active
                    if (shotHits >= 3) events.add(Ev.Callout(CalloutKind.TRIPLE))
                    else if (shotHits == 2) events.add(Ev.Callout(CalloutKind.DOUBLE))
                    // Only an unhurt, living human figure gets RETREAT. Everyone else goes
                    // straight to SETTLE.
                    enterPhase(if (af != null && af.alive && !af.hurtThisTurn && !team.setup.cpu)
                        Phase.RETREAT else Phase.SETTLE)
                }
            }
            Phase.RETREAT -> {
                val af = active
                // Retreat lasts 3 s, or ends at once if the figure is hurt.
                if (phaseT > Phys.RETREAT || (af != null && af.hurtThisTurn)) { moveDir = 0; enterPhase(Phase.SETTLE) }
            }
            Phase.SETTLE -> settle(dt)
            Phase.TIDE -> {
                // Eases over 1.6 s with smoothstep p²(3 - 2p). At p = 0.25 the water has moved
                // 0.15625 of the way; at p = 0.5, half.
                val p = (phaseT / 1.6f).coerceIn(0f, 1f)
                val ease = p * p * (3 - 2 * p)
                waterY = tideFrom + (nextWaterY - tideFrom) * ease
                if (p >= 1f) {
                    // turn advances only after the water lands, and the preview rail then moves on
                    // to the round after.
                    turn++; turnsPlayed++
                    nextWaterY = tideLevel(turn + 1)
                    // A win found here stops the next turn from starting.
                    if (!checkOver()) beginTurn()
                }
            }
        }
        // projectiles and figures move in every phase
        stepProjectiles(dt)
        stepFigures(dt)
    }

    /** The pause after a shot. Deaths resolve here once the board is at rest, and the
     *  tide only moves when there isn't a knockout left to show. */
    private fun settle(dt: Float) {
        // The local active shadows the property and holds every living airborne figure.
        val active = figures.filter { it.alive && it.airborne }
        // Accumulates only while some figure is in the air and resets as soon as none is.
        stuckT = if (active.isEmpty()) 0f else stuckT + dt
        // past the deadline, anything still in the air is abandoned
        val deadline = phaseT > 6f
        // Stuck means airborne past STUCK_LIMIT, or the phase is past its 6 s deadline.
        val stuck = stuckT > STUCK_LIMIT || deadline
        if (stuck) {
            // nothing falls forever: pin them
            for (f in active) { f.airborne = false; f.vx = 0f; f.vy = 0f; f.spin = 0f }
        }
        if (deadline) { projectiles.clear(); pendingKite = 0 }
        // Pinned figures stop counting as motion. After the deadline nothing does.
        val restlessAir = !deadline &&
            (projectiles.isNotEmpty() || (!stuck && active.isNotEmpty()))
        // the board must stay quiet a moment before the verdict
        settleQuiet = if (restlessAir) 0f else settleQuiet + dt
        // Nothing is decided until the board has been quiet for 0.35 s.
        if (settleQuiet < 0.35f) return

        // damage never downs a figure; figures at hp <= 0 are knocked out here once things are at
        // rest.
        val newDead = figures.filter { it.alive && it.hp <= 0 }
        if (newDead.isNotEmpty()) {
            for (f in newDead) down(f, Cause.BLAST)   // may carve the ground they stand on
            // After knockouts, the board must be quiet for 0.9 s before the next check, so new
            // craters and any falls play out.
            settleQuiet = -0.55f
            return
        }
        if (checkOver()) return
        stuckT = 0f
        // Captured here so TIDE eases from the level the board settled at.
        tideFrom = waterY
        // A TideTurn event is sent only when the water will move by more than 0.5.
        if (abs(nextWaterY - waterY) > 0.5f) {
            events.add(Ev.TideTurn(waterY, nextWaterY))
            // Announces the spring tide on the settle just before the turn that reaches
            // springTurn.
            if (turn + 1 == setup.tide.springTurn) events.add(Ev.Callout(CalloutKind.SPRING_TIDE))
        }
        enterPhase(Phase.TIDE)
    }

    /**
     * Sets winner to the last team standing, or -1 if none is left. Once OVER, it keeps returning
     * true without sending Over again.
     */
    private fun checkOver(): Boolean {
        val alive = teams.filter { it.alive }
        if (alive.size <= 1 && phase != Phase.OVER) {
            winner = alive.firstOrNull()?.index ?: -1
            enterPhase(Phase.OVER)
            events.add(Ev.Over(winner))
            return true
        }
        return phase == Phase.OVER
    }

    // ======================================================================================
    // Combat resolution
    // ======================================================================================

    private fun down(f: Figure, cause: Cause) {
        if (!f.alive) return
        f.alive = false; f.hp = 0; f.deathT = 0f
        if (cause == Cause.WATER) { f.drowned = true; washedAway++ }
        if (f.lastHitByTeam >= 0 && f.lastHitByTeam != f.team) teams[f.lastHitByTeam].knockouts++
        val ev = Ev.Down(f.id, cause, f.x, f.y, f.team)
        downs.add(ev); events.add(ev)
        if (cause == Cause.WATER) {
            events.add(Ev.Splash(f.x, waterY, true))
            // SPLASHDOWN is for a figure last hit by an enemy that falls in outside the TIDE
            // phase. Any other drowning is WASHED.
            events.add(Ev.Callout(if (f.lastHitByTeam >= 0 && f.lastHitByTeam != f.team &&
                    phase != Phase.TIDE) CalloutKind.SPLASHDOWN else CalloutKind.WASHED))
        }
        // a blast knockout leaves a small crater where the figure stood
        if (cause == Cause.BLAST) terrain.carve(f.x, f.y - 8f, 14f)
    }

    /**
     * Lowers hp without downing the figure, which is left to settle. byTeam -1, used for fall
     * damage, or the victim's own team skips the stats and the combo tally.
     */
    fun damage(f: Figure, amount: Int, byTeam: Int, x: Float, y: Float) {
        if (!f.alive || amount <= 0) return
        f.hp -= amount
        f.flash = 1f
        f.hurtThisTurn = true
        f.lastHitByTeam = byTeam
        if (byTeam >= 0 && byTeam != f.team) { teams[byTeam].damageDealt += amount; biggestHit = maxOf(biggestHit, amount); shotHits++; shotHitTeams.add(f.team) }
        events.add(Ev.Hurt(f.id, amount, x, y))
    }

    private fun gainSand(team: Int, pixels: Int) {
        val t = teams.getOrNull(team) ?: return
        // Every 100 pixels give 1 sand, and the pool is capped at 100.
        t.sand = (t.sand + pixels / Phys.SAND_PER_POINT).coerceAtMost(Phys.SAND_MAX)
    }

    /**
     * Detonate. Carves ground, flings figures, damages everyone in the blast, and
     * reports a single [Ev.Blast] describing the whole thing.
     */
    fun explode(x: Float, y: Float, r: Float, dmg: Int, team: Int, originX: Float, originY: Float) {
        // the crater; the carved sand goes to the shooter's pool
        val carved = terrain.carve(x, y, r)
        gainSand(team, carved)

        var hits = 0
        for (f in figures) {
            if (!f.alive) continue
            val dx = f.cx - x; val dy = f.cy - y
            val d = hypot(dx, dy)
            // Figures within r + 11 px are hit. With r = 40 and dmg 45, a figure 25.5 px away has
            // fall 0.5 and takes round(45 * 0.675) = 30. At the edge it takes about 35 %, and
            // never less than 1.
            val reach = r + Figure.R
            if (d >= reach) continue
            hits++
            // linear falloff with a floor — you don't get a free stroll on a glancing blow
            val fall = 1f - d / reach
            val dealt = (dmg * (0.35f + fall * 0.65f)).roundToInt().coerceAtLeast(1)
            // flung away from the blast, always with an upward bias
            var nx = dx / if (d < 1f) 1f else d
            var ny = dy / if (d < 1f) 1f else d
            // Subtracting 0.65 and renormalising tilts every push upward; a figure at the exact
            // centre is thrown straight up.
            ny = ny - 0.65f
            val ln = hypot(nx, ny)
            nx /= ln; ny /= ln
            // With fall 0.5 and dmg 45 the factor is 1, giving 420 * 0.5 + 170 = 380 px/s. The
            // 0.6..1.5 clamp bounds how much damage scales the push.
            val power = 420f * fall * (dmg / 45f).coerceIn(0.6f, 1.5f) + 170f
            f.vx += nx * power; f.vy += ny * power
            f.airborne = true
            // Spins harder near the centre, clockwise or counter-clockwise by horizontal
            // direction.
            f.spin = (8f * fall + 4f) * if (nx >= 0) 1f else -1f
            damage(f, dealt, team, f.cx, f.cy - 22f)
        }

        // blasts also push nearby projectiles away
        for (p in projectiles) {
            if (!p.alive) continue
            // Stones still waiting to drop are not pushed. d > 1 also skips the detonating
            // projectile, which sits at the centre.
            if (p.delay > 0f) continue
            val d = hypot(p.x - x, p.y - y)
            if (d < r * 1.6f && d > 1f) { p.vx += (p.x - x) / d * 260f; p.vy += (p.y - y) / d * 260f - 80f }
        }

        val dist = hypot(x - originX, y - originY)
        // Only the active team's hits that reach a figure count toward the longest shot and the
        // LONG_SHOT callout.
        if (team == activeTeam && hits > 0) {
            if (dist > longestShot) longestShot = dist
            if (dist > 1200f) events.add(Ev.Callout(CalloutKind.LONG_SHOT))
        }
        // The freeze is 0.11 s for a big blast (radius at least 60 or two or more hits), 0.06 s
        // for one hit, otherwise none.
        val big = r >= 60f || hits >= 2
        hitStop = when {
            big -> 0.11f
            hits > 0 -> 0.06f
            else -> 0f
        }
        events.add(Ev.Blast(x, y, r, team, hits, big))
    }

    private fun stepProjectiles(dt: Float) {
        if (projectiles.isEmpty()) return
        // Spines are collected here and added after the loop, so the list is not changed
        // mid-iteration and new spines first move on the next tick.
        val spawned = ArrayList<Projectile>()
        var i = 0
        var anyClam = false
        while (i < projectiles.size) {
            val p = projectiles[i]
            if (p.delay > 0f) { p.delay -= dt; i++; continue }
            if (p.kind == ProjKind.CLAM) anyClam = true
            when (advance(p, dt, terrain, figures, wind, waterY)) {
                Touch.NONE -> {}
                Touch.GROUND, Touch.FIGURE -> {
                    // A clam only bounces on contact; it detonates only when its fuse runs out
                    // below.
                    if (p.kind == ProjKind.CLAM) events.add(Ev.Bounce(p.x, p.y))
                    else detonate(p, spawned)
                }
                Touch.WATER -> { p.alive = false; events.add(Ev.Plunk(p.x, waterY)); if (p.kind == ProjKind.STONE) pendingKite-- }
                Touch.GONE -> { p.alive = false; if (p.kind == ProjKind.STONE) pendingKite-- }
            }
            if (p.alive && p.kind == ProjKind.CLAM) {
                p.fuse -= dt
                if (p.fuse <= 0f) detonate(p, spawned)
            }
            // Removing in place means i stays put for the element that shifts into this slot.
            if (!p.alive) projectiles.removeAt(i) else i++
        }
        projectiles.addAll(spawned)
        // Sends FuseTick once per second while any clam is in flight, and resets the count when
        // none is.
        if (anyClam) { fuseTickAcc += dt; if (fuseTickAcc >= 1f) { fuseTickAcc -= 1f; events.add(Ev.FuseTick) } }
        else fuseTickAcc = 0f
    }

    private var fuseTickAcc = 0f

    /** A projectile detonates; an urchin also scatters spines. */
    private fun detonate(p: Projectile, spawned: MutableList<Projectile>) {
        p.alive = false
        explode(p.x, p.y, p.radius, p.damage, p.team, p.originX, p.originY)
        if (p.kind == ProjKind.STONE) pendingKite--
        if (p.kind == ProjKind.URCHIN)
            repeat(5) { i ->
                val ang = ((i - 2) * 0.36f - PI / 2).toFloat()
                // Alternate spines fly at 230 and 280 px/s and keep 10 % of the urchin's
                // horizontal speed.
                spawned.add(Projectile(ProjKind.SPINE, p.x, p.y - 6f,
                    cos(ang) * (230f + (i % 2) * 50f) + p.vx * 0.1f,
                    sin(ang) * (230f + (i % 2) * 50f), p.team, p.shooter,
                    radius = 26f, damage = 17, windLoft = 0.4f, gravity = 1f)
                    .also { s -> s.age = 0.2f })  // spines start slightly aged
            }
    }

    // ======================================================================================
    // Figures
    // ======================================================================================

    private var stepDist = 0f      // distance walked since last footstep sound

    private fun stepFigures(dt: Float) {
        val act = active
        for (f in figures) {
            f.flash = (f.flash - 4f * dt).coerceAtLeast(0f)
            f.squash *= (1f - 10f * dt).coerceAtLeast(0f)
            // The shown bar drains at 60 hp/s toward the real value, so going from 100 to 70 takes
            // 0.5 s. Healing snaps it up at once.
            f.shownHp = if (f.shownHp > f.hp) (f.shownHp - 60f * dt).coerceAtLeast(f.hp.toFloat()) else f.hp.toFloat()
            if (!f.alive) { f.deathT += dt; continue }
            if (f.airborne) airborne(f, dt)
            else if (f === act && moveDir != 0 && (canMove || (cpuDriving && phase == Phase.AIM))) walk(f, moveDir, dt)
            else if (!terrain.solid(f.x, f.y + 1) && !terrain.solid(f.x, f.y + 2) && !terrain.solid(f.x, f.y + 3)) {
                f.airborne = true; f.vx = 0f; f.vy = 0f        // the ground was carved out from under us
            }
            // under the water or off the map
            if (f.cy > waterY + 3 || f.y > terrain.h + 20 || f.x < -60 || f.x > w + 60) down(f, Cause.WATER)
        }
    }

    private fun walk(f: Figure, dir: Int, dt: Float) {
        f.facing = dir
        // Mirrors the aim to the new side as π - angle, wrapped into -π..π. An aim of -0.7 while
        // walking left becomes π + 0.7 ≈ 3.84, then wraps to about -2.44.
        if (cos(f.aimAngle) * dir < 0) f.aimAngle = (Math.PI - f.aimAngle).toFloat().let { if (it > PI) (it - 2 * PI).toFloat() else it }
        val nx = f.x + dir * Phys.WALK * dt
        // step up small lips, refuse big walls, fall if there's a hole ahead
        var ny = f.y
        // Climbs lips of up to 7 px. A taller wall stops the step and leaves the figure in place.
        if (terrain.solid(nx, f.y)) { var up = false
            for (k in 1..Phys.CLIMB) if (!terrain.solid(nx, f.y - k)) { ny = f.y - k; up = true; break }
            if (!up) return }
        else { var down = false
            // Follows drops of up to 7 px. Past that, the figure walks off the edge and falls with
            // 80 % of walking speed.
            for (k in 0..Phys.CLIMB) if (terrain.solid(nx, f.y + k + 1)) { ny = f.y + k; down = true; break }
            if (!down) { f.x = nx; f.airborne = true; f.vx = dir * Phys.WALK * 0.8f; f.vy = 0f; return } }
        // The body is 22 px tall, so the column above the new foot position must be open.
        if (terrain.solid(nx, ny - 22f + 1)) return   // headroom
        f.x = nx; f.y = ny; f.walkPhase += dt * 11f
        stepDist += Phys.WALK * dt
        if (stepDist > 15f) { stepDist = 0f; events.add(Ev.Step(f.x, f.y)) }
    }

    private fun airborne(f: Figure, dt: Float) {
        // Gravity is 560 px/s², applied once per step before sub-stepping.
        f.vy += Phys.GRAVITY * dt
        // Sub-step fast movement so a figure can't pass through thin ground
        val speed = hypot(f.vx, f.vy)
        // Sub-steps keep each move near 3 px, between 1 and 12 per step; a figure at 900 px/s uses
        // 2.
        val steps = ((speed * dt) / 3f).toInt().coerceIn(1, 12)
        val sdt = dt / steps
        repeat(steps) {
            val px = f.x; val py = f.y
            f.x += f.vx * sdt; f.y += f.vy * sdt
            // Hitting a ceiling while rising undoes the vertical move and rebounds weakly
            // downward.
            if (f.vy < 0 && terrain.solid(f.x, f.y - 22f)) { f.y = py; f.vy *= -0.15f }
            // Probes 8.8 px ahead at mid-body. A wall undoes the horizontal move and bounces back
            // at a quarter speed.
            if (terrain.solid(f.x + sign(f.vx) * Figure.R * 0.8f, f.y - Figure.R)) { f.x = px; f.vx *= -0.25f }
            if (terrain.solid(f.x, f.y)) {
                var climbed = 0
                // Pushes the figure up out of the ground by up to 16 px. If it is buried deeper,
                // the move is undone and it bounces back.
                while (terrain.solid(f.x, f.y) && climbed++ < 16) f.y -= 1f
                if (climbed >= 16) { f.x = px; f.y = py; f.vx *= -0.3f; return@repeat }
                if (f.vy > 0) {
                    // Fall damage — bigger falls hurt more, which means lobbing someone
                    // off a plateau is a strategy and not just a subtraction.
                    val fallDmg = if (f.vy > Phys.FALL_SAFE) ((f.vy - Phys.FALL_SAFE) / 7f).roundToInt().coerceIn(1, 40) else 0
                    if (fallDmg > 0) damage(f, fallDmg, -1, f.cx, f.cy - 22f)
                    events.add(Ev.Land(f.x, f.y, fallDmg > 0))
                    f.squash = if (fallDmg > 0) 0.45f else 0.25f
                    // on a steep slope, slide rather than stick
                    val nrm = terrain.normal(f.x, f.y - 1f)
                    // If the surface normal is more than 0.75 horizontal, the figure slides and
                    // stays airborne instead of landing.
                    if (abs(nrm[0]) > 0.75f) { f.vx = nrm[0] * 90f; f.vy = -40f; return@repeat }
                    f.vx = 0f; f.vy = 0f; f.airborne = false; f.spin = 0f
                    // return ends the whole tick's sub-steps once the figure has landed.
                    return
                }
            }
        }
    }

    // ======================================================================================
    // Controller API for the CPU player
    // ======================================================================================

    var aimPowerPreview = 0f

    /** For CPU control: drive movement without the touch layer. */
    fun moveDirCpu(dir: Int) { if (team.setup.cpu && phase == Phase.AIM) moveDir = dir }
    /**
     * Same jump as jump(), but gated on a CPU turn in AIM instead of canMove.
     */
    fun jumpCpu() { val f = active ?: return; if (team.setup.cpu && phase == Phase.AIM && !f.airborne) { f.vx = f.facing * 150f; f.vy = -270f; f.airborne = true; events.add(Ev.Jump(f.x, f.y)) } }
    /**
     * Unlike selectWeapon, this neither records lastWeapon nor appends Ev.Denied, and it works in
     * any phase.
     */
    fun selectWeaponCpu(w: Weapon) { if (team.setup.cpu && team.hasAmmo(w)) weapon = w }
    /**
     * True once per CPU turn in AIM until the controller sets cpuDriving.
     */
    val needsPlan: Boolean get() = phase == Phase.AIM && team.setup.cpu && !cpuDriving
    fun hp(f: Figure) = f.hp
}
