/*
 * The display font that the world painter's labels use. res/font/titan.ttf is a placeholder: a
 * copy of a font the build machine has (DejaVu Sans Bold), kept under the name the code gives.
 */
package com.soltazo.tidefort.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.soltazo.tidefort.R

val titan = FontFamily(Font(R.font.titan))
