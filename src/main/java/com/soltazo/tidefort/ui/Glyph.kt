package com.soltazo.tidefort.ui

/** Vector icons the UI can draw. */
internal enum class Glyph { BACK, PAUSE, PLAY, SETTINGS, STATS, HELP, LOCK, CLOSE, CHECK, HOME, LEFT, RIGHT, JUMP, RETRY, PEOPLE, WAVE, MAP, PLUS, MINUS, NEXT }
