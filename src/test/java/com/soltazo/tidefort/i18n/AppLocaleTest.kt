package com.soltazo.tidefort.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLocaleTest {
    @Test fun aChosenLanguageWrapsTheContextAndAnUnknownOneFallsBackToTheDevice() {
        val c = ApplicationProvider.getApplicationContext<Context>()
        AppLocale.setOverride(c, "en")
        assertEquals("en", AppLocale.wrap(c).resources.configuration.locales[0].language)
        AppLocale.setOverride(c, "xx")
        assertEquals("en", AppLocale.resolve(c).code)
    }
}
