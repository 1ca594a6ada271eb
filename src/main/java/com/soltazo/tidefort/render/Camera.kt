/*
 * Eases a 2D camera toward a target position and zoom, and converts between screen and world
 * coordinates. fit sets the viewport and zoom limits, and follow sets targets. update moves the
 * current values toward those targets each frame, clamps them, and adds the punch to get
 * effectiveZoom. toWorld and toScreen use effectiveZoom, so they reflect the last update.
 */
package com.soltazo.tidefort.render

import androidx.compose.ui.geometry.Offset
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class Camera {
    var x = 1200f; var y = 600f; var zoom = 1.6f
    var tx = 1200f; var ty = 600f; var tzoom = 1.6f
    var minZoom = 0.6f; var maxZoom = 3f
    var viewW = 1f; var viewH = 1f
    var manualUntil = 0f

    /** Zoom including the transient punch applied in [update]. */
    var effectiveZoom = zoom
        private set

    fun fit(w: Float, h: Float) {
        viewW = w; viewH = h
        // The larger ratio wins, so at minimum zoom the view spans at most 2600 by 1700 world
        // units. For example, a 1300×850 view gives 0.5.
        minZoom = max(w / 2600f, h / 1700f)
        maxZoom = h / 260f
        tzoom = tzoom.coerceIn(minZoom, maxZoom)
    }

    fun follow(wx: Float, wy: Float, z: Float? = null) {
        tx = wx; ty = wy
        if (z != null) tzoom = z.coerceIn(minZoom, maxZoom)
    }

    fun update(dt: Float, punch: Float) {
        // Exponential easing is independent of frame rate. At dt = 1/60, k ≈ 0.088 of the
        // remaining gap closes each frame.
        val k = 1f - exp(-dt * 5.5f)
        zoom += (tzoom - zoom) * k
        x += (tx - x) * k
        y += (ty - y) * k
        clamp()
        // The punch only scales effectiveZoom and never the stored zoom, so it fades without
        // disturbing the easing.
        effectiveZoom = zoom * (1f + punch)
    }

    fun clamp() {
        val halfW = viewW / 2f / zoom
        val halfH = viewH / 2f / zoom
        // The lower bound never exceeds 1200 and the upper never falls below it, so the range is
        // never empty, even when the view is wider than the world.
        x = x.coerceIn(min(halfW - 100f, 1200f), max(2500f - halfW, 1200f))
        // The lower bound is at most 1200 - halfH, which is below the upper bound, so coerceIn
        // always gets a valid range.
        y = y.coerceIn(min(-380f + halfH, 1200f - halfH), 1200f - halfH + 20f)
        // Targets are bounded by fixed world limits that do not depend on zoom.
        tx = tx.coerceIn(-200f, 2600f)
        ty = ty.coerceIn(-500f, 1200f)
    }

    fun toWorld(sx: Float, sy: Float): Offset {
        val z = effectiveZoom
        return Offset(x + (sx - viewW / 2f) / z, y + (sy - viewH / 2f) / z)
    }

    fun toScreen(wx: Float, wy: Float): Offset {
        val z = effectiveZoom
        return Offset((wx - x) * z + viewW / 2f, (wy - y) * z + viewH / 2f)
    }
}
