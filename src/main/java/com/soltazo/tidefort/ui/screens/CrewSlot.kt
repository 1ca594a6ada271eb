/*
 * Holds one crew slot's settings as Compose state, so writes to the CPU flag or level recompose
 * whatever reads them.
 */
package com.soltazo.tidefort.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** One crew slot: a fixed color plus an observable CPU flag and level. */
class CrewSlot(val color: Int, cpu: Boolean, level: Int) {
    var cpu by mutableStateOf(cpu)
    var level by mutableIntStateOf(level)
}
