/*
 * Handles one press cycle: the first down sets the held flag, reports true and plays a tick;
 * release or cancel clears the flag and reports false.
 */
package com.soltazo.tidefort.ui

import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.soltazo.tidefort.audio.Haptic
import com.soltazo.tidefort.audio.Haptics

/** Marks the button held from the first down until release or cancel, notifying the hold callback. */
internal suspend fun AwaitPointerEventScope.roundToyHold(
    view: View,
    held: MutableState<Boolean>,
    holdState: State<((Boolean) -> Unit)?>
) {
    // A down already consumed by another handler still starts the hold.
    awaitFirstDown(requireUnconsumed = false)
    held.value = true
    // The State is read at each call, so the latest callback is used, and a null callback is
    // skipped.
    holdState.value?.invoke(true)
    Haptics.perform(view, Haptic.TICK)
    waitForUpOrCancellation()
    held.value = false
    holdState.value?.invoke(false)
}
