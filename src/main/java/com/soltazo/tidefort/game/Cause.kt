/*
 * Lists three causes: blast, water and fall.
 */
package com.soltazo.tidefort.game

enum class Cause { BLAST, WATER, FALL }
