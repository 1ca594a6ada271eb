/*
 * The shared toy-box UI kit: inked, rounded sand-and-coral pieces every screen builds from. Glyph
 * and weapon icons are drawn on a Canvas; buttons, boards and chips are plain shaped Boxes, Rows
 * and Columns in Shore colours with an ink rim. Taps play a sound through LocalSound and a haptic
 * tick; reveal fades items in one after another unless LocalReduceMotion is set.
 */
package com.soltazo.tidefort.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.soltazo.tidefort.audio.Haptic
import com.soltazo.tidefort.audio.Haptics
import com.soltazo.tidefort.audio.Sfx
import com.soltazo.tidefort.audio.Sound
import com.soltazo.tidefort.game.Weapon
import com.soltazo.tidefort.render.Toon
import com.soltazo.tidefort.ui.theme.Shore
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The sound player for UI taps; null where none is provided (previews, tests). */
val LocalSound = staticCompositionLocalOf<Sound?> { null }

/** True when the player asked for reduced motion. */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** Wraps [onClick] so a tap also plays [sfx] and a haptic tick. */
@Composable
fun rememberTap(sfx: Sfx, onClick: () -> Unit): () -> Unit {
    val sound = LocalSound.current
    val view = LocalView.current
    val latest by rememberUpdatedState(onClick)
    return remember(sfx, sound, view) { { sound?.play(sfx); Haptics.perform(view, Haptic.TICK); latest() } }
}

/** Fades and lifts the element in, staggered by [index] (see revealStep). */
fun Modifier.reveal(index: Int): Modifier = composed {
    val reduce = LocalReduceMotion.current
    val a = remember { Animatable(if (reduce) 1f else 0f) }
    LaunchedEffect(Unit) { revealStep(reduce, a, index) }
    graphicsLayer { alpha = a.value; translationY = (1f - a.value) * 18.dp.toPx() }
}

/** Draws [glyph] in [color] as round-capped strokes; [bold] picks the heavier line. */
@Composable
internal fun GlyphIcon(glyph: Glyph, color: Color, modifier: Modifier = Modifier, bold: Boolean = true) {
    Canvas(modifier) {
        val s = size.minDimension
        val o = Offset((size.width - s) / 2f, (size.height - s) / 2f)
        val st = Stroke(s * if (bold) 0.13f else 0.1f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun p(x: Float, y: Float) = o + Offset(x * s, y * s)
        fun path(vararg v: Float, closed: Boolean = false) = Path().apply {
            moveTo(p(v[0], v[1]).x, p(v[0], v[1]).y)
            for (i in 2 until v.size step 2) p(v[i], v[i + 1]).let { lineTo(it.x, it.y) }
            if (closed) close()
        }
        fun l(vararg v: Float) = drawPath(path(*v), color, style = st)
        fun arc(cx: Float, cy: Float, r: Float, start: Float, sweep: Float, fill: Boolean = false) =
            drawArc(color, start, sweep, fill, p(cx - r, cy - r), Size(2 * r * s, 2 * r * s), style = if (fill) Fill else st)
        when (glyph) {
            Glyph.BACK -> { l(.55f, .2f, .25f, .5f, .55f, .8f); l(.25f, .5f, .8f, .5f) }
            Glyph.NEXT -> { l(.45f, .2f, .75f, .5f, .45f, .8f); l(.2f, .5f, .75f, .5f) }
            Glyph.LEFT -> l(.62f, .18f, .3f, .5f, .62f, .82f)
            Glyph.RIGHT -> l(.38f, .18f, .7f, .5f, .38f, .82f)
            Glyph.JUMP -> { l(.2f, .55f, .5f, .22f, .8f, .55f); l(.5f, .22f, .5f, .85f) }
            Glyph.PAUSE -> { l(.35f, .2f, .35f, .8f); l(.65f, .2f, .65f, .8f) }
            Glyph.PLAY -> path(.28f, .15f, .85f, .5f, .28f, .85f, closed = true).let { drawPath(it, color); drawPath(it, color, style = st) }
            Glyph.SETTINGS -> {
                arc(.5f, .5f, .2f, 0f, 360f)
                for (k in 0 until 8) { val a = k * PI.toFloat() / 4; l(.5f + cos(a) * .3f, .5f + sin(a) * .3f, .5f + cos(a) * .4f, .5f + sin(a) * .4f) }
            }
            Glyph.STATS -> { l(.25f, .8f, .25f, .55f); l(.5f, .8f, .5f, .22f); l(.75f, .8f, .75f, .42f) }
            Glyph.HELP -> { arc(.5f, .33f, .17f, 180f, 270f); l(.5f, .5f, .5f, .62f); drawCircle(color, s * .07f, p(.5f, .84f)) }
            Glyph.LOCK -> { arc(.5f, .45f, .18f, 180f, 180f); l(.32f, .45f, .32f, .5f); l(.68f, .45f, .68f, .5f)
                path(.22f, .5f, .78f, .5f, .78f, .88f, .22f, .88f, closed = true).let { drawPath(it, color); drawPath(it, color, style = st) } }
            Glyph.CLOSE -> { l(.22f, .22f, .78f, .78f); l(.78f, .22f, .22f, .78f) }
            Glyph.CHECK -> l(.2f, .52f, .42f, .74f, .8f, .28f)
            Glyph.HOME -> { l(.15f, .5f, .5f, .18f, .85f, .5f); l(.27f, .42f, .27f, .85f, .73f, .85f, .73f, .42f) }
            Glyph.RETRY -> { arc(.5f, .5f, .3f, 0f, 290f); l(.68f, .4f, .8f, .52f, .92f, .4f) }
            Glyph.PEOPLE -> { drawCircle(color, s * .12f, p(.35f, .33f)); drawCircle(color, s * .1f, p(.68f, .38f))
                arc(.35f, .8f, .22f, 180f, 180f, true); arc(.68f, .8f, .19f, 180f, 180f, true) }
            Glyph.WAVE -> { l(.1f, .4f, .3f, .28f, .5f, .4f, .7f, .28f, .9f, .4f); l(.1f, .68f, .3f, .56f, .5f, .68f, .7f, .56f, .9f, .68f) }
            Glyph.MAP -> { drawPath(path(.15f, .25f, .38f, .15f, .62f, .25f, .85f, .15f, .85f, .75f, .62f, .85f, .38f, .75f, .15f, .85f, closed = true), color, style = st)
                l(.38f, .15f, .38f, .75f); l(.62f, .25f, .62f, .85f) }
            Glyph.PLUS -> { l(.5f, .2f, .5f, .8f); l(.2f, .5f, .8f, .5f) }
            Glyph.MINUS -> l(.2f, .5f, .8f, .5f)
        }
    }
}

/** The toon drawing of [weapon], scaled to fit the box. */
@Composable
fun WeaponIcon(weapon: Weapon, modifier: Modifier = Modifier) {
    Canvas(modifier) { with(Toon) { weaponItem(weapon, center, size.minDimension / 26f) } }
}

/** The main pill button: coral with an ink rim, an optional [icon] before the [text]. */
@Composable
fun ToyButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    big: Boolean = false,
    enabled: Boolean = true,
    sfx: Sfx = Sfx.TAP,
    icon: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(if (big) 22.dp else 16.dp)
    Row(
        modifier.alpha(if (enabled) 1f else 0.55f).shadow(4.dp, shape).clip(shape)
            .background(if (enabled) Shore.coral else Shore.muted).border(3.dp, Shore.ink, shape)
            .clickable(enabled = enabled, onClick = rememberTap(sfx, onClick))
            .padding(horizontal = 18.dp, vertical = if (big) 14.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.invoke()
        Text(text, color = Shore.text, style = if (big) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium)
    }
}

/**
 * A round sand button that dips while held. [onHold] hears presses (true) and releases (false)
 * through roundToyHold, for controls that act while held.
 */
@Composable
fun RoundToy(
    description: String,
    diameter: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onHold: ((Boolean) -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val view = LocalView.current
    val held = remember { mutableStateOf(false) }
    val holdState = rememberUpdatedState(onHold)
    Box(
        modifier.size(diameter).graphicsLayer { val k = if (held.value) 0.92f else 1f; scaleX = k; scaleY = k }
            .shadow(4.dp, CircleShape).clip(CircleShape).background(Shore.sandLight).border(3.dp, Shore.ink, CircleShape)
            .semantics { contentDescription = description }
            .pointerInput(Unit) { awaitEachGesture { roundToyHold(view, held, holdState) } }
            .clickable(onClick = rememberTap(Sfx.TAP, onClick)),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** A rounded, ink-rimmed card; clickable when [onClick] is given. */
@Composable
fun Board(
    modifier: Modifier = Modifier,
    fill: Color = Shore.sandLight,
    padding: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    elevation: Dp = 4.dp,
    corner: Dp = 22.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(corner)
    val tap = onClick?.let { rememberTap(Sfx.TAP, it) }
    Column(
        modifier.shadow(elevation, shape).clip(shape).background(fill).border(3.dp, Shore.ink, shape)
            .then(if (tap != null) Modifier.clickable(onClick = tap) else Modifier).padding(padding),
        content = content,
    )
}

/** Display text in [color] with an ink outline [strokeWidth] wide. */
@Composable
fun InkTitle(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.headlineMedium,
    color: Color = Shore.text,
    strokeWidth: Dp = 3.dp,
) {
    val px = with(LocalDensity.current) { strokeWidth.toPx() }
    Box(modifier) {
        Text(text, color = Shore.ink, style = style.copy(drawStyle = Stroke(px * 2f, join = StrokeJoin.Round)))
        Text(text, color = color, style = style)
    }
}

/** A small heading over a group of controls. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, color: Color = Shore.inkSoft) {
    Text(text, modifier, color, style = MaterialTheme.typography.labelLarge)
}

/** A pill tag with an optional leading [icon]. */
@Composable
fun Chip(text: String, modifier: Modifier = Modifier, fill: Color = Shore.sandLight, icon: (@Composable () -> Unit)? = null) {
    Row(
        modifier.clip(CircleShape).background(fill).border(2.dp, Shore.ink, CircleShape).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.invoke()
        Text(text, color = Shore.ink, style = MaterialTheme.typography.titleMedium)
    }
}

/** Three stars, the first [stars] of them filled. */
@Composable
fun StarRow(stars: Int, modifier: Modifier = Modifier, size: Dp = 18.dp) {
    Row(modifier) {
        repeat(3) { i ->
            Canvas(Modifier.size(size)) { with(Toon) { star(center, this@Canvas.size.minDimension * 0.48f, Shore.sun, 1.5.dp.toPx(), filled = i < stars) } }
        }
    }
}
