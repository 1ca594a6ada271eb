package com.soltazo.tidefort.ui.screens

import androidx.compose.ui.graphics.Color

private val tint: (Color, Float) -> Color = { color, alpha -> color.copy(alpha = alpha) }
