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
import com.soltazo.tidefort.ui.Board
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
            color = if (emphasized) Shore.sun else Shore.sandMid,
            onClick = select,
            padY = 4.dp,
            radius = 14.dp,
            content = trayItemContent(weapon, count),
        )
    }
}
