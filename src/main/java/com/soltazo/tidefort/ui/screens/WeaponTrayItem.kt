/*
 * Renders one weapon card in a lazy tray, reading ammo and sand from the shared hud to decide
 * whether the card is usable and highlighted; usability picks a remembered graphics layer, and a
 * click reports the card's weapon through onPick.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.soltazo.tidefort.game.Weapon
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.soltazo.tidefort.ui.Board
import com.soltazo.tidefort.ui.WeaponIcon
import com.soltazo.tidefort.ui.weaponName
import com.soltazo.tidefort.ui.theme.Shore

/**
 * One card in the weapon tray: the weapon and its ammo count.
 * Whether the weapon can be used picks the card's graphics layer; the selected one uses the sun colour.
 */
internal class WeaponTrayItem(
    private val items: List<Weapon>,
    private val hud: Hud,
    private val onPick: (Weapon) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) = with(scope) {
        val weapon = items[i]
        // A weapon without an ammo slot counts as -1, which still leaves it usable.
        val count = hud.ammo.getOrNull(weapon.ordinal) ?: -1
        // SCULPT also needs at least one sand, so with hud.sand at 0 it is disabled even if ammo
        // remains.
        val sculptBlocked = weapon == Weapon.SCULPT && hud.sand < 1
        val enabled = count != 0 && !sculptBlocked
        val emphasized = weapon == hud.weapon
        // Keyed on enabled, so the layer is rebuilt only when usability flips, such as when count
        // reaches 0.
        val layer = remember(enabled) { trayItemLayer(enabled) }
        // Remembered per onPick and weapon, so Board receives the same click lambda across
        // recompositions.
        val select = remember(onPick, weapon) { { onPick(weapon) } }
        Board(
            modifier = Modifier
                .width(78.dp)
                .graphicsLayer(layer),
            fill = if (emphasized) Shore.sun else Shore.sandMid,
            onClick = select,
            padding = 4.dp,
            corner = 14.dp,
            content = trayItemContent(weapon, count),
        )
    }
}

/** Dims and shrinks a card whose weapon can't be used. */
private fun trayItemLayer(enabled: Boolean): GraphicsLayerScope.() -> Unit = {
    alpha = if (enabled) 1f else 0.4f
    scaleX = if (enabled) 1f else 0.92f; scaleY = scaleX
}

/** The card's face: the weapon's icon, named for tests and readers, over its ammo (∞ when unlimited). */
private fun trayItemContent(weapon: Weapon, count: Int): @Composable ColumnScope.() -> Unit = {
    val name = weaponName(weapon)
    WeaponIcon(weapon, Modifier.size(40.dp).align(Alignment.CenterHorizontally).semantics { contentDescription = name })
    Text(if (count < 0) "∞" else "$count", Modifier.align(Alignment.CenterHorizontally),
        color = Shore.ink, style = MaterialTheme.typography.labelLarge)
}
