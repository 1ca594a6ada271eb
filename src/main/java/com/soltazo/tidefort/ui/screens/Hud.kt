/*
 * Gathers the HUD's display values into one holder where every property is Compose snapshot state,
 * so assigning any field recomposes the composables that read it. Fields start at neutral
 * defaults: intro phase, round 1, empty lists, no callout and no outcome.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.soltazo.tidefort.game.CalloutKind
import com.soltazo.tidefort.game.Phase
import com.soltazo.tidefort.game.Weapon

/** Observable display state for the HUD. */
class Hud {
    var phase by mutableStateOf(Phase.INTRO)
    var team by mutableIntStateOf(0)
    var color by mutableIntStateOf(0)
    var cpu by mutableStateOf(false)
    var figureName by mutableStateOf("")
    var timer by mutableIntStateOf(0)
    var weapon by mutableStateOf(Weapon.CONCH)
    var sand by mutableIntStateOf(0)
    var wind by mutableIntStateOf(0)
    var tideDir by mutableIntStateOf(0)
    var spring by mutableStateOf(false)
    var hp by mutableStateOf<List<Pair<Int, Int>>>(emptyList())
    /**
     * Only assigning a new array notifies readers; changing elements of the current array in place
     * does not trigger recomposition.
     */
    var ammo by mutableStateOf(IntArray(0))
    var canMove by mutableStateOf(false)
    var control by mutableStateOf(false)
    var round by mutableIntStateOf(1)
    var bannerKey by mutableIntStateOf(0)
    var callout by mutableStateOf<CalloutKind?>(null)
    var calloutKey by mutableIntStateOf(0)
    var outcome by mutableStateOf<Outcome?>(null)
}
