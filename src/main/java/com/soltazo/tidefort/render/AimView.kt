/*
 * Mutable aim-gesture state: drag flag, angle, power, stroke points, optional kite position.
 */
package com.soltazo.tidefort.render

import androidx.compose.ui.geometry.Offset

class AimView {
    var dragging = false
    var angle = 0f
    var power = 0f
    var stroke = arrayListOf<Offset>()
    var kiteX: Float? = null
    var guide = true
}
