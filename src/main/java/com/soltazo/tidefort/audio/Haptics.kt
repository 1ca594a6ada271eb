/*
 * Haptic feedback kinds and the helper that performs them on a View, unless the save's haptics
 * setting is off (Sound's settings setter keeps enabled in step).
 */
package com.soltazo.tidefort.audio

import android.view.HapticFeedbackConstants
import android.view.View

/** A haptic kind and its HapticFeedbackConstants value. */
enum class Haptic(val constant: Int) {
    TICK(HapticFeedbackConstants.CLOCK_TICK),
}

/** Performs haptics while [enabled]. */
object Haptics {
    /** Mirrors Settings.haptics. */
    var enabled = true

    fun perform(view: View, h: Haptic) {
        if (enabled) view.performHapticFeedback(h.constant)
    }
}
