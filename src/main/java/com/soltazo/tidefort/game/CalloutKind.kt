/*
 * Declares eight callout kinds as plain constants carrying no data.
 */
package com.soltazo.tidefort.game

enum class CalloutKind {
    DOUBLE, TRIPLE, WASHED, SPLASHDOWN, LONG_SHOT, SPRING_TIDE, HIGH_TIDE, LOW_TIDE
}
