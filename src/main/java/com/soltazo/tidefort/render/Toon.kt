/*
 * Draws the game's cartoon art into a Compose DrawScope: pawns, pennants, weapon icons, clouds,
 * gulls, a sand castle that builds up, and stars. Most shapes go through toon or toonCircle, which
 * paint an ink layer first, then a flat fill over it and an optional highlight, so a rim of ink
 * shows around each fill. All sizes are multiples of a unit (u or s), so the same shape can be
 * drawn at any size. pawn and weaponItem move the origin with withTransform, while pennant, cloud,
 * gull, castle and star take absolute points. A flash value blends fills toward white, and the
 * object keeps no state beyond the INK color.
 */
package com.soltazo.tidefort.render

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp

import com.soltazo.tidefort.game.Weapon
import com.soltazo.tidefort.ui.theme.Shore

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Shared toon drawing primitives. Everything draws in a local sprite
 * space centered at the origin; callers position/rotate.
 */
object Toon {

    /**
     * Shared outline color, taken from the Shore theme and used by every shape here.
     */
    val INK = Shore.ink

    /** Ink outline + flat fill + optional highlight. */
    fun DrawScope.toon(
        path: Path,
        fill: Color,
        ink: Float,
        light: Color? = null,
        lightPath: Path? = null,
        flash: Float = 0f,
    ) {
        // The stroke is centred on the path and the fill drawn next covers its inner half, so the
        // visible outline is about ink/2 wide. Round caps and joins keep the corners soft.
        drawPath(path, INK, style = Stroke(width = ink, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // flash is a lerp fraction toward white: 0 keeps fill unchanged, 0.5 gives the midpoint
        // between fill and white.
        drawPath(path, if (flash > 0f) lerp(fill, Color.White, flash) else fill)
        // The highlight needs both a color and a path; if only one is given, no highlight is
        // drawn.
        if (light != null && lightPath != null) {
            drawPath(lightPath, if (flash > 0f) lerp(light, Color.White, flash) else light)
        }
    }

    fun DrawScope.toonCircle(
        c: Offset, r: Float, fill: Color, ink: Float,
        light: Color? = null, flash: Float = 0f,
    ) {
        // The ink disc is r + ink/2, so after the fill of radius r the rim is ink/2, the same
        // width toon leaves. Example: r = 10, ink = 4 gives a 12 disc under a 10 fill, leaving a
        // rim of 2.
        drawCircle(INK, radius = r + ink / 2, center = c)
        drawCircle(if (flash > 0f) lerp(fill, Color.White, flash) else fill, radius = r, center = c)
        if (light != null) {
            // The highlight ignores flash and sits up and to the left. For r = 10 it is a 4.5 disc
            // centred at (-3.2, -3.4) from c.
            drawCircle(light, radius = r * 0.45f, center = c + Offset(-r * 0.32f, -r * 0.34f))
        }
    }

    /** A toon pawn standing on [feet], head around y = -24u. [tilt] is in radians. */
    fun DrawScope.pawn(
        feet: Offset, u: Float, crew: Color, crewDeep: Color,
        facing: Int = 1, squash: Float = 0f, tilt: Float = 0f,
        flash: Float = 0f, bob: Float = 0f, alpha: Float = 1f,
    ) {
        // Steps run in this order, so tilt and squash both pivot at the feet, which are the local
        // origin. Every y below is negative, so the figure stands upward. squash widens by 0.6 of
        // what it flattens: squash 0.2 gives x scale 1.12 and y scale 0.8.
        withTransform({
            translate(feet.x, feet.y - bob * u)
            rotateRad(tilt, Offset.Zero)
            scale(1f + squash * 0.6f, 1f - squash, Offset.Zero)
        }) {
            // Below full alpha the pawn is drawn into a layer around it that is laid down faded.
            if (alpha < 1f) drawContext.canvas.saveLayer(
                Rect(-12f * u, -36f * u, 12f * u, 4f * u),
                Paint().apply { this.alpha = alpha },
            )
            // Outline width scales with u so the pawn looks the same at any size.
            val ink = 2.6f * u
            val skin = Color(0xFFF6D9A8)
            val skinLight = Color(0xFFFFF0D2)
            // shadow pad
            toon(Path().apply {
                // The shadow oval spans y -6u to 1.5u, so it straddles the feet line and shows a
                // little below it.
                addOval(Rect(-10f * u, -6f * u, 10f * u, 1.5f * u))
            }, crewDeep, ink, flash = flash)
            // legs (crew pants)
            toon(Path().apply {
                // The leg shape runs from the shoe line at -3u up to the waist at -17u, pinching
                // inward through the curved sides.
                moveTo(-8f * u, -3f * u)
                cubicTo(-8.5f * u, -9f * u, -4.2f * u, -12f * u, -4.4f * u, -17f * u)
                lineTo(4.4f * u, -17f * u)
                cubicTo(4.2f * u, -12f * u, 8.5f * u, -9f * u, 8f * u, -3f * u)
                close()
            }, crew, ink, lightPath = Path().apply {
                // Highlight strip along the left leg. Its color is crew moved 35% toward white,
                // and toon flashes it too.
                moveTo(-6.2f * u, -4.5f * u); cubicTo(-6.6f * u, -9f * u, -3.4f * u, -11.5f * u, -3.4f * u, -15.5f * u)
                lineTo(-1.2f * u, -15.5f * u); cubicTo(-1.6f * u, -11f * u, -3.6f * u, -8.5f * u, -3f * u, -4.5f * u); close()
            }, light = lerp(crew, Color.White, 0.35f), flash = flash)
            // waist band (ink rim + skin fill)
            drawRoundRect(
                INK, topLeft = Offset(-6.4f * u, -19.4f * u),
                size = Size(12.8f * u, 4.2f * u),
                cornerRadius = CornerRadius(2f * u),
            )
            // The skin bar is inset 1u on each side and 0.8u top and bottom inside the ink bar,
            // which leaves an ink rim about 1u wide.
            drawRoundRect(
                if (flash > 0f) lerp(skin, Color.White, flash) else skin,
                topLeft = Offset(-5.4f * u, -18.6f * u),
                size = Size(10.8f * u, 2.6f * u),
                cornerRadius = CornerRadius(1.3f * u),
            )
            // head + hair
            toonCircle(Offset(0f, -24.5f * u), 6.4f * u, skin, ink, skinLight, flash)
            // The crown is drawn after the head, so it covers the head's top. The head circle
            // reaches -30.9u and the crown spans -28.2u to -33.6u.
            toon(Path().apply {
                moveTo(-5.2f * u, -28.2f * u); lineTo(-4.2f * u, -33.6f * u)
                lineTo(4.2f * u, -33.6f * u); lineTo(5.2f * u, -28.2f * u); close()
            }, crew, ink * 0.9f, flash = flash)
            // cap brim, shifted toward the facing side
            toon(Path().apply {
                // The brim is shifted by facing * 1.2u. facing = 1 gives -7.4u to 9.8u, -1 gives
                // -9.8u to 7.4u, and 0 centres it. It is drawn last, so it overlaps the crown.
                addRoundRect(
                    RoundRect(
                        left = -8.6f * u + facing * 1.2f * u, top = -29.4f * u,
                        right = 8.6f * u + facing * 1.2f * u, bottom = -26.6f * u,
                        cornerRadius = CornerRadius(1.4f * u),
                    )
                )
            }, crewDeep, ink * 0.9f, flash = flash)
            if (alpha < 1f) drawContext.canvas.restore()
        }
    }

    /** Waving team pennant planted at [foot]. */
    fun DrawScope.pennant(foot: Offset, u: Float, crew: Color, wave: Float) {
        // Outline width and pole length both scale with u; the pole rises 26u above foot.
        val ink = 2.2f * u
        val pole = 26f * u
        // The ink line is drawn 1.5 ink wide, then the 0.6 ink wood line over it, leaving an ink
        // edge on both sides.
        drawLine(INK, foot, foot + Offset(0f, -pole), ink * 1.5f, StrokeCap.Round)
        drawLine(Color(0xFFE9C893), foot, foot + Offset(0f, -pole), ink * 0.6f, StrokeCap.Round)
        val cloth = Path().apply {
            moveTo(foot.x + 1f * u, foot.y - pole)
            // The cloth runs from the pole top out to a tip 14u right and back to 16u above foot.
            // wave moves the tip and both control points: wave = 1 puts the tip at -22u with
            // controls at -26u and -18u.
            quadraticTo(foot.x + 8f * u, foot.y - (24f + 2f * wave) * u, foot.x + 14f * u, foot.y - (21f + wave) * u)
            quadraticTo(foot.x + 8f * u, foot.y - (19f - wave) * u, foot.x + 1f * u, foot.y - 16f * u)
            close()
        }
        toon(cloth, crew, ink)
        // mound
        toon(Path().apply {
            // The mound is drawn after the pole and cloth, so it hides the pole's base. It spans
            // ±9u, and its control point is 7u up.
            moveTo(foot.x - 9f * u, foot.y + 1f * u)
            quadraticTo(foot.x, foot.y - 7f * u, foot.x + 9f * u, foot.y + 1f * u); close()
        }, Shore.sand, ink)
    }

    // ───────── Weapon icons (centred at origin) ─────────

    /** [angle] is in radians. */
    fun DrawScope.weaponItem(w: Weapon, c: Offset, u: Float, angle: Float = 0f, flash: Float = 0f) {
        // angle is in radians and is converted for rotate, which takes degrees. The icon turns
        // about c.
        withTransform({
            translate(c.x, c.y); rotateRad(angle, Offset.Zero)
        }) {
            val ink = 2.4f * u
            // flash reaches only the conch and clam icons, and the kite is always drawn with sway
            // 0. SCULPT draws a pail and SKIP an hourglass.
            when (w) {
                Weapon.CONCH -> conch(u, ink, flash)
                Weapon.CLAM -> clam(u, ink, flash)
                Weapon.URCHIN -> urchin(u, ink)
                Weapon.COCONUT -> coconut(u, ink)
                Weapon.KITE -> kite(u, ink, 0f)
                Weapon.PADDLE -> paddle(u, ink)
                Weapon.SPADE -> spade(u, ink)
                Weapon.SCULPT -> pail(u, ink)
                Weapon.SKIP -> hourglass(u, ink)
            }
        }
    }

    fun DrawScope.conch(u: Float, ink: Float, flash: Float = 0f) {
        val shell = Path().apply {
            moveTo(11f * u, 0f)
            cubicTo(4f * u, -6.5f * u, -6f * u, -8.5f * u, -9f * u, -3f * u)
            cubicTo(-11f * u, 1f * u, -7f * u, 7f * u, 0f, 5.5f * u)
            cubicTo(5f * u, 4.5f * u, 9f * u, 2f * u, 11f * u, 0f); close()
        }
        val lightPath = Path().apply {
            moveTo(7f * u, -1.2f * u)
            cubicTo(2f * u, -5f * u, -4f * u, -6f * u, -6.5f * u, -3f * u)
            cubicTo(-4f * u, -4f * u, 1f * u, -3.2f * u, 7f * u, -1.2f * u); close()
        }
        // Fixed peach fill with a paler highlight along the upper curve; flash is passed through.
        toon(shell, Color(0xFFFFB28F), ink, Color(0xFFFFE2D2), lightPath, flash)
        // Two nested open arcs with ink caps draw the spiral. Angles start at 3 o'clock and turn
        // clockwise on screen, so 200° starts on the left, just above the middle.
        drawArc(INK, 200f, 250f, false, Offset(-9f * u, -5f * u), Size(9f * u, 9f * u), style = Stroke(ink * 0.55f, cap = StrokeCap.Round))
        drawArc(INK, 200f, 220f, false, Offset(-7f * u, -3f * u), Size(5f * u, 5f * u), style = Stroke(ink * 0.45f, cap = StrokeCap.Round))
        drawLine(INK, Offset(2f * u, 4.5f * u), Offset(6f * u, -2.5f * u), ink * 0.45f, StrokeCap.Round)
    }

    fun DrawScope.clam(u: Float, ink: Float, flash: Float = 0f) {
        val shell = Path().apply {
            moveTo(-9f * u, 3f * u)
            cubicTo(-10f * u, -6f * u, -4f * u, -9f * u, 0f, -9f * u)
            cubicTo(4f * u, -9f * u, 10f * u, -6f * u, 9f * u, 3f * u)
            quadraticTo(0f, 6.5f * u, -9f * u, 3f * u); close()
        }
        toon(shell, Color(0xFFB9A2FF), ink, flash = flash)
        // Five ribs fan out from the hinge at (0, 4u). Outer ribs stop |k| * 1.2u lower: k = 0
        // ends at (0, -7.5u), and k = ±2 ends at (±7.2u, -5.1u).
        for (k in -2..2) {
            drawLine(
                INK, Offset(0f, 4f * u),
                Offset(k * 3.6f * u, -7.5f * u + abs(k) * 1.2f * u),
                0.45f * ink, StrokeCap.Round,
            )
        }
        // Translucent white glint on the upper-left of the shell, then a small ink hinge block
        // along the bottom edge.
        drawLine(Color.White.copy(alpha = 0.55f), Offset(-6f * u, -4f * u), Offset(-3f * u, -7f * u), ink * 0.7f, StrokeCap.Round)
        drawRoundRect(INK, Offset(-3f * u, 3.5f * u), Size(6f * u, 3f * u), CornerRadius(1.5f * u))
    }

    fun DrawScope.urchin(u: Float, ink: Float) {
        // Twelve spines at 30° steps (π/6). Each ink line runs from 5u to 11u, and the purple line
        // over it stops at 10u so the tip shows ink.
        for (k in 0 until 12) {
            val a = k * PI.toFloat() / 6f
            val dir = Offset(cos(a), sin(a))
            drawLine(INK, dir * 5f * u, dir * 11f * u, 1.1f * ink, StrokeCap.Round)
            drawLine(Color(0xFF9C5BD6), dir * 5f * u, dir * 10f * u, 0.45f * ink, StrokeCap.Round)
        }
        // The body is drawn after the spines; its 6.5u radius covers their inner ends at 5u.
        toonCircle(Offset.Zero, 6.5f * u, Color(0xFF6E3AA6), ink, Color(0xFFB07EE8))
    }

    /**
     * Horizontal bar centred at the origin. The colored core ends 1u short of the ink on each
     * side, so both ends show an ink cap.
     */
    fun DrawScope.spine(u: Float, ink: Float) {
        drawLine(INK, Offset(-6f * u, 0f), Offset(6f * u, 0f), ink * 1.4f, StrokeCap.Round)
        drawLine(Color(0xFFB07EE8), Offset(-5f * u, 0f), Offset(5f * u, 0f), ink * 0.6f, StrokeCap.Round)
    }

    fun DrawScope.coconut(u: Float, ink: Float) {
        toonCircle(Offset.Zero, 8.5f * u, Color(0xFF8A5A33), ink, Color(0xFFB98352))
        for (k in 0 until 5) {
            // a steps from -2.4 to -0.4 radians, and ×57.3 turns it into degrees: about -137.5°,
            // -108.9°, -80.2°, -51.6° and -22.9°. Each arc sweeps 40°, more than the 28.6° step,
            // so the strokes overlap across the upper half.
            val a = -2.4f + k * 0.5f
            drawArc(
                INK.copy(alpha = 0.7f), a * 57.3f, 40f, false,
                Offset(-6f * u, -6f * u), Size(12f * u, 12f * u),
                style = Stroke(ink * 0.35f, cap = StrokeCap.Round),
            )
        }
    }

    fun DrawScope.stone(u: Float, ink: Float) {
        // A 12u × 9u oval with its highlight in the upper-left quarter.
        val rock = Path().apply { addOval(Rect(-6f * u, -4.5f * u, 6f * u, 4.5f * u)) }
        toon(rock, Color(0xFF9AA6B2), ink, Color(0xFFD3DCE4), lightPath = Path().apply {
            addOval(Rect(-4f * u, -3.5f * u, 0f, -0.5f * u))
        })
    }

    /** Diamond kite; [sway] bends the tail, 0 = neutral. */
    fun DrawScope.kite(u: Float, ink: Float, sway: Float) {
        // Diamond with its top at -11u and bottom at 11u. Its widest point, ±8u, is at y -1u.
        val body = Path().apply {
            moveTo(0f, -11f * u); lineTo(8f * u, -1f * u); lineTo(0f, 11f * u); lineTo(-8f * u, -1f * u); close()
        }
        toon(body, Shore.coral, ink)
        // sun panel (upper right)
        drawPath(Path().apply {
            moveTo(0f, -11f * u); lineTo(8f * u, -1f * u); lineTo(0f, -1f * u); close()
        }, Shore.sun)
        // The sun panel was painted over the fill and covered the inner half of the outline along
        // the upper-right edges, so the outline is stroked again on top.
        drawPath(body, INK, style = Stroke(ink, join = StrokeJoin.Round))
        drawLine(INK, Offset(0f, -11f * u), Offset(0f, 11f * u), ink * 0.45f)
        drawLine(INK, Offset(-8f * u, -1f * u), Offset(8f * u, -1f * u), ink * 0.45f)
        // wavy tail
        val tail = Path().apply {
            moveTo(0f, 11f * u)
            // sway shifts both control points by 4u per unit. At 0 the tail bulges to 4u and then
            // -4u; at 1 it bulges to 8u and then 0. The end stays at (1u, 27u).
            quadraticTo((4f + sway * 4f) * u, 15f * u, 0f, 19f * u)
            quadraticTo((-4f + sway * 4f) * u, 23f * u, 1f * u, 27f * u)
        }
        drawPath(tail, INK, style = Stroke(ink * 0.6f, cap = StrokeCap.Round))
        for (k in 0..2) {
            // Three bows sit at y 15u, 20u and 25u, alternating sun at +1.5u and seaLight at
            // -1.5u. Their positions do not depend on sway.
            drawCircle(if (k % 2 == 0) Shore.sun else Shore.seaLight, radius = 1.8f * u, center = Offset(((if (k % 2 == 0) 1.5f else -1.5f) * u), (15f + k * 5f) * u))
        }
    }

    fun DrawScope.paddle(u: Float, ink: Float) {
        // Same two-line trick as the pennant pole: a 2 × ink ink line under a 0.9 × ink wood line.
        drawLine(INK, Offset(-11f * u, 3f * u), Offset(-1f * u, 0.5f * u), 2f * ink, StrokeCap.Round)
        drawLine(Color(0xFFCC8A4E), Offset(-11f * u, 3f * u), Offset(-1f * u, 0.5f * u), ink * 0.9f, StrokeCap.Round)
        // The blade oval starts at -2u, so it covers the handle end at -1u.
        val blade = Path().apply { addOval(Rect(-2f * u, -6.5f * u, 12f * u, 6.5f * u)) }
        toon(blade, Shore.seaLight, ink, Color(0xFFBFF1FA), lightPath = Path().apply {
            addOval(Rect(0f, -4.5f * u, 5f * u, -0.5f * u))
        })
    }

    fun DrawScope.spade(u: Float, ink: Float) {
        // The handle ends at 1u, just inside the head drawn next, which starts at x 0.
        drawLine(INK, Offset(-11f * u, 0f), Offset(1f * u, 0f), 2f * ink, StrokeCap.Round)
        drawLine(Color(0xFFFFC531), Offset(-11f * u, 0f), Offset(1f * u, 0f), ink * 0.9f, StrokeCap.Round)
        val head = Path().apply {
            moveTo(0f, -5.5f * u); lineTo(7f * u, -5f * u)
            quadraticTo(13f * u, 0f, 7f * u, 5f * u); lineTo(0f, 5.5f * u); close()
        }
        toon(head, Color(0xFFFF6B4A), ink)
    }

    fun DrawScope.pail(u: Float, ink: Float) {
        // A trapezoid, ±7.5u wide at the rim (-5u) and narrowing to ±5.5u at the bottom (9u).
        val pail = Path().apply {
            moveTo(-7.5f * u, -5f * u); lineTo(7.5f * u, -5f * u)
            lineTo(5.5f * u, 9f * u); lineTo(-5.5f * u, 9f * u); close()
        }
        toon(pail, Shore.seaLight, ink, Color(0xFFBFF1FA), lightPath = Path().apply {
            moveTo(-5.5f * u, -3f * u); lineTo(-3f * u, -3f * u); lineTo(-3.5f * u, 7f * u); lineTo(-4.5f * u, 7f * u); close()
        })
        // The upper half of a 15u × 14u oval centred at y -5u. The handle rises from both rim
        // corners to -12u.
        drawArc(INK, 180f, 180f, false, Offset(-7.5f * u, -12f * u), Size(15f * u, 14f * u), style = Stroke(ink * 0.8f, cap = StrokeCap.Round))
        // The sand heap's curve peaks at -8.5u, which is (-5 - 24 - 5)/4 from its quadratic
        // points. The handle's top, at -12u, still shows above it.
        toon(Path().apply {
            moveTo(-7.5f * u, -5f * u)
            quadraticTo(0f, -12f * u, 7.5f * u, -5f * u); close()
        }, Shore.sand, ink * 0.8f)
    }

    fun DrawScope.hourglass(u: Float, ink: Float) {
        // Two triangles meet at a ±1.2u waist at y 0, with ends ±6u wide at y ±9u.
        val g = Path().apply {
            moveTo(-6f * u, -9f * u); lineTo(6f * u, -9f * u)
            lineTo(1.2f * u, 0f); lineTo(6f * u, 9f * u); lineTo(-6f * u, 9f * u)
            lineTo(-1.2f * u, 0f); close()
        }
        toon(g, Color(0xFFE6F6FF), ink)
        // Sand pile in the lower bulb, from the base at 8u up to a point at 3u.
        drawPath(Path().apply {
            moveTo(-4f * u, 8f * u); lineTo(4f * u, 8f * u); lineTo(0f, 3f * u); close()
        }, Shore.sand)
        // The end caps reach ±8u, wider than the glass at ±6u.
        drawLine(INK, Offset(-8f * u, -9f * u), Offset(8f * u, -9f * u), ink * 1.2f, StrokeCap.Round)
        drawLine(INK, Offset(-8f * u, 9f * u), Offset(8f * u, 9f * u), ink * 1.2f, StrokeCap.Round)
    }

    // ───────── sky ─────────

    fun DrawScope.cloud(c: Offset, w: Float, color: Color = Color.White, shade: Color = Color(0xFFDDEFF7), ink: Float = 0f) {
        // Puff sizes come from a base radius of 0.22w. For w = 100 the radii are 19.8, 27.5, 22,
        // 17.6 and 18.7, with offsets up to ±28 across.
        val puffs = listOf(
            Offset(-w * 0.28f, 0.25f * (0.22f * w)) to 0.9f * (0.22f * w),
            Offset(0f, -0.2f * (0.22f * w)) to 1.25f * (0.22f * w),
            Offset(w * 0.28f, 0.2f * (0.22f * w)) to (0.22f * w),
            Offset(w * 0.12f, 0.5f * (0.22f * w)) to 0.8f * (0.22f * w),
            Offset(-w * 0.1f, 0.5f * (0.22f * w)) to 0.85f * (0.22f * w),
        )
        // Every ink circle is drawn before any fill, so the puffs share one merged outline. Each
        // is r + ink, so the full ink width shows, unlike toon's half.
        if (ink > 0f) for ((off, r) in puffs) drawCircle(INK, radius = r + ink, center = c + off)
        // The shade is lowered by 12% of r. The main color, shrunk to 92% and raised 6%, then
        // leaves a shaded crescent along each puff's bottom.
        for ((off, r) in puffs) drawCircle(shade, radius = r, center = c + off + Offset(0f, r * 0.12f))
        for ((off, r) in puffs) drawCircle(color, radius = r * 0.92f, center = c + off - Offset(0f, r * 0.06f))
    }

    /** Gull: small two-wing stroke; [flap] lifts the wingtips. */
    fun DrawScope.gull(c: Offset, s: Float, flap: Float, color: Color = INK.copy(alpha = 0.75f)) {
        // Example: s = 10, flap = 1 gives lift 3.5. The tips sit 3.5 above c, and the controls
        // 7.25 above.
        val lift = flap * s * 0.35f
        val p = Path().apply {
            moveTo(c.x - s, c.y - lift)
            quadraticTo(c.x - s * 0.5f, c.y - s * 0.55f - lift * 0.5f, c.x, c.y)
            quadraticTo(c.x + s * 0.5f, c.y - s * 0.55f - lift * 0.5f, c.x + s, c.y - lift)
        }
        // Only a stroke is drawn, no fill; its width is 16% of s.
        drawPath(p, color, style = Stroke(width = s * 0.16f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

    // ───────── Castle (rise 0‒1 builds it up) ─────────

    fun DrawScope.castle(
        base: Offset, s: Float, rise: Float = 1f, flagWave: Float = 0f,
        flagUp: Float = 1f, crew: Color = Shore.coral,
    ) {
        // Castle units are multiplied by s, with y going up from base.
        val ink = 3.2f * s
        val sand = Shore.sand
        val sandLight = Color(0xFFFFE9B0)
        val sandDeep = Color(0xFFD9A867)
        // keep and side towers ease in: each block scales by rise
        fun block(x: Float, w: Float, h: Float, delay: Float) {
            // Maps rise from delay..1 onto 0..1. Example: delay 0.5, rise 0.75 gives k = 0.5. The
            // floor of 0.01 keeps the divisor above zero when delay is 1.
            val k = ((rise - delay) / (1f - delay).coerceAtLeast(0.01f)).coerceIn(0f, 1f)
            // Ease-out cubic, 1 - (1 - k)³: k = 0.5 gives 0.875, so a block with h = 86 stands
            // 75.25 tall.
            val hh = h * (1f - (1f - k).let { it * it * it }) // easeOutCubic
            // Blocks less than one unit tall are skipped.
            if (hh < 1f) return
            val top = base.y - hh * s
            val p = Path().apply {
                moveTo(base.x + x * s, base.y)
                lineTo(base.x + x * s, top)
                // crenellations
                val teeth = (w / 8f).toInt().coerceAtLeast(3)
                val tw = w / teeth
                for (t in 0 until teeth) {
                    val tx = x + t * tw
                    if (t % 2 == 0) {
                        lineTo(base.x + tx * s, top - 7f * s)
                        lineTo(base.x + (tx + tw) * s, top - 7f * s)
                    } else {
                        lineTo(base.x + tx * s, top)
                        lineTo(base.x + (tx + tw) * s, top)
                    }
                }
                // Brings the edge back to the top line when the last tooth was raised; otherwise
                // it repeats the current point.
                lineTo(base.x + (x + w) * s, top)
                lineTo(base.x + (x + w) * s, base.y)
                close()
            }
            // Stroke, then fill: the same ink-under-fill rim as toon, with ink at 3.2s.
            drawPath(p, INK, style = Stroke(ink, join = StrokeJoin.Round))
            drawPath(p, sand)
            // Light strip, 4 units tall, just below the top and inset 2 units from each side.
            drawRect(sandLight, topLeft = Offset(base.x + (x + 2f) * s, top + 2f * s), size = Size((w - 4f) * s, 4f * s))
            // Shadow on the right 30% of the block, starting at 62% of its width. It runs from top
            // + 8 to 2 units above the base, because its height of hh - 10 is clamped at 0 for
            // short blocks.
            drawRect(sandDeep, topLeft = Offset(base.x + (x + w * 0.62f) * s, top + 8f * s), size = Size(w * 0.3f * s, (hh - 10f).coerceAtLeast(0f) * s))
            // brick seam for tall blocks
            if (hh > 26f) {
                drawRect(sandDeep, topLeft = Offset(base.x + (x + 3f) * s, top + hh * 0.55f * s), size = Size((w - 6f) * s, 2.5f * s))
            }
        }
        // side towers behind the keep
        block(-62f, 30f, 58f, 0.25f)
        block(32f, 30f, 66f, 0.35f)
        // central keep
        block(-34f, 68f, 46f, 0f)
        // gate tower
        block(-16f, 32f, 86f, 0.5f)
        // At rise 0.4 the gate tower has not started, but the keep stands at 0.784 × 46 ≈ 36. The
        // arch's apex at 19 units, (14 + 48 + 14)/4, sits inside it.
        if (rise > 0.4f) {
            // dark gate arch
            val gateH = 14f
            drawPath(Path().apply {
                moveTo(base.x - 8f * s, base.y)
                lineTo(base.x - 8f * s, base.y - gateH * s)
                quadraticTo(base.x, base.y - 24f * s, base.x + 8f * s, base.y - gateH * s)
                lineTo(base.x + 8f * s, base.y)
                close()
            }, Color(0xFF6A3E22))
            // This outline is drawn after the fill, so its full width shows on top.
            drawPath(
                Path().apply {
                    moveTo(base.x - 8f * s, base.y); lineTo(base.x - 8f * s, base.y - gateH * s)
                    quadraticTo(base.x, base.y - 24f * s, base.x + 8f * s, base.y - gateH * s)
                    lineTo(base.x + 8f * s, base.y); close()
                }, INK, style = Stroke(ink * 0.8f, join = StrokeJoin.Round),
            )
        }
        // team banner waving from the gate top
        if (flagUp > 0f && rise >= 1f) {
            // The gate tower is 86 tall and its raised teeth add 7, so the pole stands on the
            // tooth tops at 93.
            val pole = base.y - 93f * s
            // The pole grows with flagUp, and the cloth is drawn only when flagUp reaches 1.
            val poleH = 30f * s * flagUp
            drawLine(INK, Offset(base.x, pole), Offset(base.x, pole - poleH), ink * 1.2f, StrokeCap.Round)
            drawLine(Color(0xFFE9C893), Offset(base.x, pole), Offset(base.x, pole - poleH), ink * 0.45f, StrokeCap.Round)
            if (flagUp >= 1f) {
                val fy = pole - poleH
                val cloth = Path().apply {
                    moveTo(base.x + 1f * s, fy)
                    // The cloth hangs down from the pole top, from fy to fy + 12. Its tip is 22
                    // units out, at fy + 5 + 2 × flagWave.
                    quadraticTo(base.x + 10f * s, fy + (2f + 3f * flagWave) * s, base.x + 22f * s, fy + (5f + 2f * flagWave) * s)
                    quadraticTo(base.x + 10f * s, fy + (8f - 2f * flagWave) * s, base.x + 1f * s, fy + 12f * s)
                    close()
                }
                toon(cloth, crew, ink * 0.8f)
            }
        }
    }

    // ───────── star ─────────

    fun DrawScope.star(c: Offset, r: Float, fill: Color, ink: Float, filled: Boolean = true) {
        val star = Path()
        // Ten points alternate between the outer radius r and the inner radius 0.48r, every 36°
        // (π/5). They start at -π/2, which is straight up on screen.
        for (i in 0 until 10) {
            val a = i * PI / 5 - PI / 2
            val rr = if (i % 2 == 0) r else r * 0.48f
            val x = c.x + cos(a).toFloat() * rr
            val y = c.y + sin(a).toFloat() * rr
            if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
        }
        star.close()
        if (filled) {
            toon(star, fill, ink)
            // A small white glint is added up and to the left of centre.
            drawCircle(Color.White.copy(alpha = 0.55f), radius = r * 0.16f, center = c + Offset(-r * 0.22f, -r * 0.2f))
        } else {
            // An unfilled star is a faint ink outline over a 12% black fill, with no glint.
            drawPath(star, INK.copy(alpha = 0.35f), style = Stroke(ink, join = StrokeJoin.Round))
            drawPath(star, Color.Black.copy(alpha = 0.12f))
        }
    }
}
