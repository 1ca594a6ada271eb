/*
 * Stand-in for the maker's design library, written from its callers: the languages the app ships
 * string resources for, and a device-locale match among them that falls back to English.
 */
package com.soltazo.design

import java.util.Locale

/** One app language: its BCP-47 [code] (such as "en", "zh-Hans", "pt-BR") and its own name. */
data class SoltazoLocale(val code: String, val label: String)

/** The languages the app has strings for. */
object SoltazoLocales {
    /** Only languages with a string resource folder: English in res/values, pt-BR in res/values-pt-rBR. */
    val supported: List<SoltazoLocale> = listOf(SoltazoLocale("en", "English"), SoltazoLocale("pt-BR", "Português (Brasil)"))

    /** The supported entry whose language matches the device's, else English (the first entry). */
    fun detectDeviceLocale(): SoltazoLocale {
        val device = Locale.getDefault()
        return supported.firstOrNull { Locale.forLanguageTag(it.code).language == device.language } ?: supported[0]
    }
}
