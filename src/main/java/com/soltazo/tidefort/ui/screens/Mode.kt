/*
 * Names the four play modes: campaign, practice, skirmish and party.
 */
package com.soltazo.tidefort.ui.screens

enum class Mode { CAMPAIGN, PRACTICE, SKIRMISH, PARTY }
