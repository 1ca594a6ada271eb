/*
 * Stores a per-app language code in private shared preferences and applies it to an Activity's
 * base context. resolve uses the saved code only when it matches an entry in
 * SoltazoLocales.supported, otherwise it uses the device locale. wrap turns that code into a
 * java.util.Locale, makes it the JVM default, and returns a context whose configuration carries
 * that locale and its layout direction.
 */
package com.soltazo.tidefort.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import com.soltazo.design.SoltazoLocale
import com.soltazo.design.SoltazoLocales
import java.util.Locale

/** Per-app language override, honoured via [wrap] on the Activity base context. */
object AppLocale {
    private const val PREFS = "tidefort_locale"
    private const val KEY = "tag"

    /**
     * Returns an empty string when no tag has been saved.
     */
    fun override(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun setOverride(context: Context, code: String) {
        // commit() writes synchronously, so a later resolve or wrap reads the new code.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, code).commit()
    }

    /** Resolved locale: saved override first, else the device locale. */
    fun resolve(context: Context): SoltazoLocale {
        val manual = override(context)
        // A saved code that is not in the supported list is ignored, and resolution falls through
        // to device detection.
        SoltazoLocales.supported.firstOrNull { it.code == manual }?.let { return it }
        return SoltazoLocales.detectDeviceLocale()
    }

    /** BCP-47 tag → java.util.Locale. */
    fun toLocale(code: String): Locale = when (code) {
        "zh-Hans" -> Locale.Builder().setLanguage("zh").setScript("Hans").setRegion("CN").build()
        "zh-Hant" -> Locale.Builder().setLanguage("zh").setScript("Hant").setRegion("TW").build()
        "id" -> Locale.Builder().setLanguage("in").build()
        "pt-BR" -> Locale.Builder().setLanguage("pt").setRegion("BR").build()
        else -> Locale.forLanguageTag(code)
    }

    /** Wraps an Activity base context with the resolved locale. */
    fun wrap(base: Context): Context {
        val locale = toLocale(resolve(base).code)
        // The default locale is process-wide, so Locale-dependent formatting elsewhere follows it,
        // not only this context.
        Locale.setDefault(locale)
        // Copying the current configuration keeps every other setting and changes only the locale
        // and direction.
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(locale))
        // Layout direction follows the locale, so right-to-left languages get mirrored layouts.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}
