/*
 * Maps game values to localized text. The composable helpers resolve a string through
 * stringResource, while the plain functions return only resource ids for the caller to resolve.
 * Int-keyed mappings send any value outside their listed cases to the last resource. Enum mappings
 * are exhaustive whens, so adding an enum constant fails to compile until it gets a case.
 */
package com.soltazo.tidefort.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.soltazo.tidefort.R
import com.soltazo.tidefort.game.Beach
import com.soltazo.tidefort.game.CalloutKind
import com.soltazo.tidefort.game.Weapon

/**
 * Colors 0 to 2 get their own names; 3, negatives and anything larger all share crew_3.
 */
@Composable fun crewName(color: Int): String = stringResource(when (color) {
    0 -> R.string.crew_0; 1 -> R.string.crew_1; 2 -> R.string.crew_2; else -> R.string.crew_3
})

/**
 * There is no else branch, so every Weapon constant must be listed here and in weaponDesc.
 */
@Composable fun weaponName(w: Weapon): String = stringResource(when (w) {
    Weapon.CONCH -> R.string.w_conch; Weapon.CLAM -> R.string.w_clam; Weapon.URCHIN -> R.string.w_urchin
    Weapon.COCONUT -> R.string.w_coconut; Weapon.KITE -> R.string.w_kite; Weapon.PADDLE -> R.string.w_paddle
    Weapon.SPADE -> R.string.w_spade; Weapon.SCULPT -> R.string.w_sculpt; Weapon.SKIP -> R.string.w_skip
})

@Composable fun weaponDesc(w: Weapon): String = stringResource(when (w) {
    Weapon.CONCH -> R.string.wd_conch; Weapon.CLAM -> R.string.wd_clam; Weapon.URCHIN -> R.string.wd_urchin
    Weapon.COCONUT -> R.string.wd_coconut; Weapon.KITE -> R.string.wd_kite; Weapon.PADDLE -> R.string.wd_paddle
    Weapon.SPADE -> R.string.wd_spade; Weapon.SCULPT -> R.string.wd_sculpt; Weapon.SKIP -> R.string.wd_skip
})

/** Engine events arrive as kinds and are localized here in one exhaustive when. */
@Composable fun calloutText(k: CalloutKind): String = stringResource(when (k) {
    CalloutKind.DOUBLE -> R.string.co_double; CalloutKind.TRIPLE -> R.string.co_triple
    CalloutKind.WASHED -> R.string.co_washed; CalloutKind.SPLASHDOWN -> R.string.co_splashdown
    CalloutKind.LONG_SHOT -> R.string.co_long_shot; CalloutKind.SPRING_TIDE -> R.string.co_spring
    // The tide kinds reuse the tide_rising and tide_falling strings rather than co_ ones.
    CalloutKind.HIGH_TIDE -> R.string.tide_rising
    CalloutKind.LOW_TIDE -> R.string.tide_falling
})

/** Maps the engine's hint codes to coach lines; unknown keys fall back to the sea line. */
@Composable fun coachText(key: String): String = stringResource(when (key) {
    "sculpt" -> R.string.coach_sculpt; "aim" -> R.string.coach_aim; "move" -> R.string.coach_move
    "tide" -> R.string.coach_tide; else -> R.string.coach_sea
})

/**
 * These are not composable; they return resource ids, and callers resolve them themselves.
 */
fun beachName(b: Beach) = when (b) { Beach.COVE -> R.string.beach_1; Beach.REEF -> R.string.beach_2; Beach.STORM -> R.string.beach_3 }
fun beachDesc(b: Beach) = when (b) { Beach.COVE -> R.string.beach_1_d; Beach.REEF -> R.string.beach_2_d; Beach.STORM -> R.string.beach_3_d }
/** Stages 1 to 11 have their own names; any other id uses the twelfth stage's name. */
fun stageName(id: Int) = when (id) {
    1 -> R.string.stage_1; 2 -> R.string.stage_2; 3 -> R.string.stage_3; 4 -> R.string.stage_4
    5 -> R.string.stage_5; 6 -> R.string.stage_6; 7 -> R.string.stage_7; 8 -> R.string.stage_8
    9 -> R.string.stage_9; 10 -> R.string.stage_10; 11 -> R.string.stage_11; else -> R.string.stage_12
}

/**
 * Difficulty 0 to 2 maps directly; 3 and above, or any negative, uses cpu_3.
 */
fun levelName(d: Int) = when (d) { 0 -> R.string.cpu_0; 1 -> R.string.cpu_1; 2 -> R.string.cpu_2; else -> R.string.cpu_3 }
/**
 * Tide 0 is calm, 1 is normal, and every other value is wild.
 */
fun tideName(t: Int) = when (t) { 0 -> R.string.tide_calm; 1 -> R.string.tide_normal; else -> R.string.tide_wild }
