/*
 * Keeps a per-cell material mask and a parallel ARGB pixel buffer in step as the mask is edited.
 * carve, carveCapsule and deposit change cells inside a circle, then pass the circle's clamped box
 * to repaint. repaint builds a 3-4 chamfer distance-to-air field over a padded box in a reused
 * scratch array. It then shades each solid cell from its material, that distance, nearby solidity
 * and seeded hash noise. Each repaint grows the dirty rect and bumps version, and clearDirty marks
 * the rect clean again.
 */
package com.soltazo.tidefort.game

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/*
 * The material byte codes stored in the terrain mask, and a channel-wise blend of two packed ARGB
 * colours.
 */
// Material byte values. 0 is air.
const val AIR: Byte = 0
const val SAND: Byte = 1
const val ROCK: Byte = 2
const val BUILT: Byte = 3

fun lerpArgb(a: Int, b: Int, t: Float): Int {
    val u = 1f - t
    // Each 8-bit channel becomes a*(1-t)+b*t, truncated; t=0.5 from 0xFF000000 to 0xFFFFFFFF gives
    // 0xFF7F7F7F.
    val aa = a ushr 24 and 0xFF; val ar = a ushr 16 and 0xFF; val ag = a ushr 8 and 0xFF; val ab = a and 0xFF
    val ba = b ushr 24 and 0xFF; val br = b ushr 16 and 0xFF; val bg = b ushr 8 and 0xFF; val bb = b and 0xFF
    return ((aa * u + ba * t).toInt() shl 24) or ((ar * u + br * t).toInt() shl 16) or
        ((ag * u + bg * t).toInt() shl 8) or (ab * u + bb * t).toInt()
}

/**
 * Destructible terrain mask with dirty-rect repaint.
 *
 * Each edit recomputes the shading for the square region around the change,
 * using a chamfer distance field kept in a reused scratch buffer, and grows
 * the dirty rect so only that region needs to be uploaded.
 */
class Terrain(val w: Int, val h: Int, val palette: TerrainPalette, private val seed: Int) {
    /**
     * Row-major with index y * w + x, holding one material byte per cell; every cell is AIR until
     * something writes to it.
     */
    val mask: ByteArray = ByteArray(w * h)
    /**
     * Uses the same layout as mask; a cell is written only when a repaint window covers it, with 0
     * for air and shade's colour otherwise.
     */
    val pixels: IntArray = IntArray(w * h)

    /** Dirty rect in pixel coordinates; x0 == -1 means "clean". */
    var dirtyX0 = -1
    /**
     * These are inclusive bounds of the union of every window repainted since the last clearDirty,
     * and they mean something only while dirtyX0 >= 0.
     */
    var dirtyY0 = 0
    var dirtyX1 = 0
    var dirtyY1 = 0
    /**
     * Goes up once per repaint call, so a reader can tell whether pixels changed since it last
     * looked.
     */
    var version = 0
        private set

    /**
     * Sets the margin in cells: the shaded window is the edit box grown by cap, and distances are
     * computed a further cap beyond that; shade's distance thresholds all stay below 7.
     */
    private val cap = 9
    /**
     * Grows when needed and is never shrunk.
     */
    private var scratch = IntArray(0)

    /** Outside the sides or above the top is empty; below the bottom counts as solid. */
    fun solid(x: Int, y: Int) = x in 0 until w && y >= 0 && (y >= h || mask[y * w + x] != AIR)

    /**
     * Uses floor rather than toInt, so -0.5 maps to cell -1, which is outside and empty, rather
     * than to cell 0.
     */
    fun solid(x: Float, y: Float) = solid(floor(x).toInt(), floor(y).toInt())

    /**
     * Unlike solid, every out-of-range cell reads as AIR, including cells below the bottom.
     */
    fun material(x: Int, y: Int): Byte =
        if (x in 0 until w && y in 0 until h) mask[y * w + x] else AIR

    /** Clear sand and built cells inside a circle. Returns cells removed. */
    fun carve(cx: Float, cy: Float, r: Float): Int {
        // Takes the circle's bounding box clamped to the grid; for example cx=5 and r=10 on a
        // 100-wide grid give x0=0 and x1=15.
        val x0 = (cx - r).toInt().coerceAtLeast(0)
        val x1 = (cx + r).toInt().coerceAtMost(w - 1)
        val y0 = (cy - r).toInt().coerceAtLeast(0)
        val y1 = (cy + r).toInt().coerceAtMost(h - 1)
        // The box is empty when the circle lies wholly off the grid; cx=-20 and r=5 give x0=0 and
        // x1=-15.
        if (x0 > x1 || y0 > y1) return 0
        val r2 = r * r
        var n = 0
        for (y in y0..y1) {
            // Tests cell centres, so a cell counts as inside when its centre lies within r.
            val dy = y + 0.5f - cy
            val row = y * w
            for (x in x0..x1) {
                val dx = x + 0.5f - cx
                if (dx * dx + dy * dy <= r2) {
                    val m = mask[row + x]
                    // ROCK and AIR cells are left unchanged and add nothing to n.
                    if (m == SAND || m == BUILT) {
                        mask[row + x] = AIR
                        n++
                    }
                }
            }
        }
        // The repaint box is the whole clamped circle box, not just the cells that were removed.
        if (n > 0) repaint(x0, y0, x1, y1)
        return n
    }

    /** Stamp a capsule from a→b, sweeping carve positions. */
    fun carveCapsule(ax: Float, ay: Float, bx: Float, by: Float, r: Float): Int {
        val len = sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay))
        // Samples every half radius, so successive circles overlap. With len 40 and r 8 this gives
        // 10 steps and 11 carves, both ends included. A zero-length segment still gives one step,
        // so it carves twice at the same point.
        val steps = (len / (r * 0.5f)).toInt().coerceAtLeast(1)
        var n = 0
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            // Overlapping circles do not double-count, because a cleared cell is AIR and is
            // skipped on later carves.
            n += carve(ax + (bx - ax) * t, ay + (by - ay) * t, r)
        }
        return n
    }

    /** Fill empty cells inside a circle with built sand, skipping cells [blocked] rejects. */
    fun deposit(cx: Float, cy: Float, r: Float, blocked: (Int, Int) -> Boolean = { _, _ -> false }): Int {
        val x0 = (cx - r).toInt().coerceAtLeast(0)
        val x1 = (cx + r).toInt().coerceAtMost(w - 1)
        val y0 = (cy - r).toInt().coerceAtLeast(0)
        val y1 = (cy + r).toInt().coerceAtMost(h - 1)
        if (x0 > x1 || y0 > y1) return 0
        val r2 = r * r
        var n = 0
        for (y in y0..y1) {
            val dy = y + 0.5f - cy
            for (x in x0..x1) {
                val dx = x + 0.5f - cx
                val i = y * w + x
                // Because && short-circuits, blocked is asked only about cells that are inside the
                // circle and still AIR.
                if (dx * dx + dy * dy <= r2 && mask[i] == AIR && !blocked(x, y)) {
                    mask[i] = BUILT
                    n++
                }
            }
        }
        if (n > 0) repaint(x0, y0, x1, y1)
        return n
    }

    /** Terrain normal near a point (pointing away from solid), by local mask sampling. */
    fun normal(x: Float, y: Float, radius: Int = 5): FloatArray {
        var nx = 0f
        var ny = 0f
        // toInt truncates toward zero, unlike the flooring Float solid overload, so x=-0.5 samples
        // around column 0.
        val cx = x.toInt()
        val cy = y.toInt()
        // Sums the negated offsets of solid cells in the disc, so the vector points away from the
        // solid mass. Solid only below the point gives ny < 0, which is toward smaller y.
        for (dy in -radius..radius) for (dx in -radius..radius) {
            if (dx * dx + dy * dy <= radius * radius && solid(cx + dx, cy + dy)) {
                nx -= dx
                ny -= dy
            }
        }
        val l = sqrt(nx * nx + ny * ny)
        // A fully open or fully surrounded disc cancels to near zero, and (0, -1) is then
        // returned.
        return if (l < 1e-3f) floatArrayOf(0f, -1f) else floatArrayOf(nx / l, ny / l)
    }

    /**
     * Scans down from fromY (raised to 0 if negative) to the first non-air cell and returns its y.
     * It returns h when the column is off the grid or all air from there.
     */
    fun surfaceBelow(x: Int, fromY: Int = 0): Int {
        if (x !in 0 until w) return h
        var y = fromY.coerceAtLeast(0)
        while (y < h && mask[y * w + x] == AIR) y++
        return y
    }

    // --------------------------------------------------------------- paint

    fun paintAll() = repaint(0, 0, w - 1, h - 1)

    /**
     * Recompute shading for [ax0..ax1]×[ay0..ay1] grown by [cap] cells, using a
     * distance field over a further [cap]-cell margin held in [scratch].
     */
    fun repaint(ax0: Int, ay0: Int, ax1: Int, ay1: Int) {
        // The shaded window is the edit box grown by cap and clamped to the grid.
        val x0 = (ax0 - cap).coerceAtLeast(0)
        val y0 = (ay0 - cap).coerceAtLeast(0)
        val x1 = (ax1 + cap).coerceAtMost(w - 1)
        val y1 = (ay1 + cap).coerceAtMost(h - 1)
        // The distance window grows the shaded window by cap again; an edit box spanning x 50..60
        // shades 41..69 and measures 32..78.
        val mx0 = (x0 - cap).coerceAtLeast(0)
        val my0 = (y0 - cap).coerceAtLeast(0)
        val mx1 = (x1 + cap).coerceAtMost(w - 1)
        val my1 = (y1 + cap).coerceAtMost(h - 1)
        val rw = mx1 - mx0 + 1
        val rh = my1 - my0 + 1
        // May return a larger, stale buffer, but the seed loop overwrites all rw*rh entries that
        // are used.
        val d = scratch(rw * rh)
        val big = 1000
        // seed
        for (y in 0 until rh) {
            val row = (y + my0) * w
            // Air cells are sources at 0, and solid cells start at 1000 and can only go down.
            for (x in 0 until rw) d[y * rw + x] = if (mask[row + x + mx0] == AIR) 0 else big
        }
        // forward
        for (y in 0 until rh) {
            for (x in 0 until rw) {
                val i = y * rw + x
                var v = d[i]
                if (v == 0) continue
                val wx = x + mx0
                val wy = y + my0
                // A solid cell on the left, right or top grid edge is one step (3) from the empty
                // outside that solid reports there. The bottom edge gets no such cap because below
                // the bottom counts as solid.
                if (wx == 0 || wx == w - 1 || wy == 0) v = 3
                // In this forward pass, orthogonal neighbours cost 3 and diagonal ones 4, so 3
                // units is about one cell. Only the already-visited left, up-left, up and up-right
                // neighbours are read.
                if (x > 0) v = minOf(v, d[i - 1] + 3)
                if (y > 0) {
                    v = minOf(v, d[i - rw] + 3)
                    if (x > 0) v = minOf(v, d[i - rw - 1] + 4)
                    if (x < rw - 1) v = minOf(v, d[i - rw + 1] + 4)
                }
                d[i] = v
            }
        }
        // backward
        for (y in rh - 1 downTo 0) {
            // The backward pass reads the right and lower neighbours, so distances spread from air
            // in every direction.
            for (x in rw - 1 downTo 0) {
                val i = y * rw + x
                var v = d[i]
                if (v == 0) continue
                if (x < rw - 1) v = minOf(v, d[i + 1] + 3)
                if (y < rh - 1) {
                    v = minOf(v, d[i + rw] + 3)
                    if (x < rw - 1) v = minOf(v, d[i + rw + 1] + 4)
                    if (x > 0) v = minOf(v, d[i + rw - 1] + 4)
                }
                d[i] = v
            }
        }
        // shade the visible window
        val p = palette
        for (y in y0..y1) {
            val row = y * w
            for (x in x0..x1) {
                val m = mask[row + x]
                if (m == AIR) { pixels[row + x] = 0; continue }
                // Dividing by 3 gives cells: 3→1, a diagonal 4→1.33, 7→2.33 (still inked) and 9→3
                // (not inked).
                val dist = d[(y - my0) * rw + (x - mx0)] / 3f
                pixels[row + x] = shade(x, y, m, dist, p)
            }
        }
        // The first repaint after a clear takes the window as the rect; later repaints widen it to
        // the union.
        if (dirtyX0 < 0) {
            dirtyX0 = x0; dirtyY0 = y0; dirtyX1 = x1; dirtyY1 = y1
        } else {
            dirtyX0 = minOf(dirtyX0, x0); dirtyY0 = minOf(dirtyY0, y0)
            dirtyX1 = maxOf(dirtyX1, x1); dirtyY1 = maxOf(dirtyY1, y1)
        }
        version++
    }

    /**
     * Resetting x0 alone is enough, because the next repaint sees dirtyX0 < 0 and overwrites all
     * four bounds.
     */
    fun clearDirty() {
        dirtyX0 = -1
    }

    /**
     * When the buffer is too small it is replaced by an array of exactly n entries.
     */
    private fun scratch(n: Int): IntArray = if (scratch.size < n) IntArray(n).also { scratch = it } else scratch

    // ---------------------------------------------------------------- look

    private fun shade(x: Int, y: Int, m: Byte, dist: Float, p: TerrainPalette): Int {
        // Draws a dark outline on every solid cell within 2.4 cells of air, whatever its material.
        if (dist <= 2.4f) return p.ink
        val n = hash(x, y)
        // airAbove holds unless both 3 and 6 cells above are solid, while airBelow checks only 6
        // below. Both go through solid, so space past the sides or top counts as open.
        val airAbove = !(solid(x, y - 6) && solid(x, y - 3))
        val airBelow = !solid(x, y + 6)
        val c: Int
        when (m) {
            ROCK -> {
                // Fades from rockLight at the outline edge to rock over 6 more cells; dist 5.4
                // gives t 0.5.
                c = lerpArgb(p.rockLight, p.rock, ((dist - 2.4f) / 6f).coerceIn(0f, 1f))
                // Gives blocky cells a tint of at most 17.5% toward rockLight when the hash is
                // above 0.5, or toward ink otherwise.
                val cell = hash(x / 9 + y / 13 * 7, y / 9)
                val cx = lerpArgb(c, if (cell > .5f) p.rockLight else p.ink, abs(cell - .5f) * .35f)
                return if (airAbove && dist < 6.5f) lerpArgb(cx, 0xFFFFFFFF.toInt(), .28f) else cx
            }
            BUILT -> {
                var cx = p.built
                // Uses builtLine on every ninth row, and the x/23 term shifts that row by one
                // every 23 columns.
                if ((x / 23 + y) % 9 == 0) cx = p.builtLine
                // Cells whose hash is below 0.05 darken by 12%.
                if (n < .05f) cx = lerpArgb(cx, p.ink, .12f)
                return when {
                    airAbove && dist < 5.5f -> lerpArgb(cx, 0xFFFFFFFF.toInt(), .30f)
                    airBelow && dist < 5f -> lerpArgb(cx, p.ink, .22f)
                    else -> cx
                }
            }
        }
        // sand
        if (airAbove && dist < 6.2f) {
            // Top-facing sand within 6.2 cells of air becomes crust, lightened within 3.6.
            val cx0 = if (dist < 3.6f) lerpArgb(p.crust, 0xFFFFFFFF.toInt(), .35f) else p.crust
            return if (n < 0.08f) lerpArgb(cx0, p.sandTop, .5f) else cx0
        }
        // Gives the depth fraction t = (y - 0.32h) / 0.62h, clamped; with h=500, t is 0 for y ≤
        // 160, 0.5 at y=315 and 1 for y ≥ 470.
        val depth = ((y - h * 0.32f) / (h * 0.62f)).coerceIn(0f, 1f)
        // Strata follow a sine of y wobbled by smooth noise along x, and only crests above 0.82
        // form a band.
        val band = sin(y * 0.085f + smoothNoise(x * 0.012f) * 6f) > 0.82f
        c = lerpArgb(p.sandTop, p.sandDeep, depth)
        val cs = if (band) lerpArgb(c, p.strata, 0.55f) else c
        val cs2 = when {
            n < 0.035f -> lerpArgb(cs, p.ink, .18f)
            n > 0.975f -> lerpArgb(cs, 0xFFFFFFFF.toInt(), .30f)
            else -> cs
        }
        // Darkens the underside where the cell 6 below is open.
        val cs3 = if (airBelow && dist < 6f) lerpArgb(cs2, p.ink, .25f) else cs2
        // shells: rare outlined ellipses deep inside the sand
        return shell(x, y, dist) ?: cs3
    }

    private fun shell(x: Int, y: Int, dist: Float): Int? {
        // No shell is drawn within 7 cells of air.
        if (dist < 7f) return null
        val gx = x / 46
        val gy = y / 46
        // Each 46-cell grid square gets a seeded hash r and holds a shell only if r ≤ 0.20.
        val r = hash(gx * 31 + seed, gy * 17 - seed)
        if (r > 0.20f) return null
        // Places the centre 8..38 cells into the square on each axis.
        val cx = gx * 46 + 8 + (hash(gx, gy + 99) * 30).toInt()
        val cy = gy * 46 + 8 + (hash(gx + 7, gy) * 30).toInt()
        val dx = x - cx
        val dy = y - cy
        // r below 0.07 gives 7×5 radii and otherwise 4×3. An e of at most 1 is the body, and e in
        // (1, 1.35] is an ink ring.
        val big = r < 0.07f
        val rx = if (big) 7 else 4
        val ry = if (big) 5 else 3
        val e = (dx * dx).toFloat() / (rx * rx) + (dy * dy).toFloat() / (ry * ry)
        if (e > 1.35f) return null
        val p = palette
        return when {
            e > 1.0f -> p.ink
            else -> {
                val c = if (r < 0.10f) p.shellA else p.shellB
                // Big shells get ink ridges on every third column. Within the ring |dx| ≤ 8, so
                // dx+20 stays positive.
                if (big && (dx + 20) % 3 == 0) return lerpArgb(c, p.ink, .25f)
                if (dy < 0) lerpArgb(c, 0xFFFFFFFF.toInt(), .35f) else c
            }
        }
    }

    // ---------------------------------------------------------------- noise

    private fun smoothNoise(t: Float): Float {
        // Value noise: lattice hashes are blended by the smoothstep s = 3f² - 2f³, so f=0.5 gives
        // the midpoint.
        val i = floor(t).toInt()
        val f = t - i
        val a = hash(i, seed)
        val b = hash(i + 1, seed)
        val s = f * f * (3 - 2 * f)
        return a + (b - a) * s
    }

    private fun hash(x: Int, y: Int): Float {
        // Multiply-xorshift mix of x, y and seed, where Int overflow wraps as Kotlin defines.
        var h = x * 374761393 + y * 668265263 + seed * 1442695041
        h = (h xor (h ushr 13)) * 1274126177
        h = h xor (h ushr 16)
        // Keeps the low 24 bits and scales them to [0, 1].
        return (h and 0xFFFFFF) / 16777215f
    }
}
